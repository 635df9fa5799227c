/*
 * Parameter bean for building receive-invoice bills; its setters return this, so calls can be
 * chained.
 */
package kd.fi.ap.business.pojo;

/**
 * 发票云发票生成收票单参数
 */
public class InvoiceResolveParam {

    private Long orgId;

    private String bizType;

    /**
     * A null or zero id makes genInvoice look the supplier up by seller tax number.
     */
    private Long asstactId;

    /**
     * Null means bd_supplier.
     */
    private String asstactType;

    /**
     * Defaults to true, so genInvoice saves the bills unless a caller turns this off.
     */
    private boolean needSave = true;

    private String appId;

    public Long getOrgId() {
        return orgId;
    }

    public InvoiceResolveParam setOrgId(Long orgId) {
        this.orgId = orgId;
        return this;
    }

    public String getBizType() {
        return bizType;
    }

    public InvoiceResolveParam setBizType(String bizType) {
        this.bizType = bizType;
        return this;
    }

    public Long getAsstactId() {
        return asstactId;
    }

    public InvoiceResolveParam setAsstactId(Long asstactId) {
        this.asstactId = asstactId;
        return this;
    }

    public String getAsstactType() {
        return asstactType;
    }

    public InvoiceResolveParam setAsstactType(String asstactType) {
        this.asstactType = asstactType;
        return this;
    }

    public boolean isNeedSave() {
        return needSave;
    }

    public InvoiceResolveParam setNeedSave(boolean needSave) {
        this.needSave = needSave;
        return this;
    }

    public InvoiceResolveParam setAppId(String appId) {
        this.appId = appId;
        return this;
    }
}
