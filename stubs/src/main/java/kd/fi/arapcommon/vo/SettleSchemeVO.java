// Replacement for the shared AR/AP library's settle scheme: the options of one settlement, changed along the way.
package kd.fi.arapcommon.vo;

import java.util.Collection;
import java.util.Date;

import kd.fi.arapcommon.helper.PayDimensionHelper;

public class SettleSchemeVO {

    private boolean settle;

    private boolean manual;

    private boolean diffCurrencySettle;

    private int settleEntryParam;

    private int asstSettleEntryParam;

    private Date settleDate;

    private boolean asstAndCurSame;

    private String settleRelation;

    private boolean settleSelf;

    private boolean onlyByDim;

    private boolean priorityByDim;

    private PayDimensionHelper.DimFieldMappingResult mainDimMapping;

    private PayDimensionHelper.DimFieldMappingResult asstDimMapping;

    private Collection<Long> allDimensionIds;

    private boolean mainOp;

    private boolean onlyByBotp;

    private boolean onlyByCoreBill;

    private boolean onlyByConBill;

    public void setSettle(boolean settle) {
        this.settle = settle;
    }

    public void setManual(boolean manual) {
        this.manual = manual;
    }

    public boolean isDiffCurrencySettle() {
        return diffCurrencySettle;
    }

    public void setDiffCurrencySettle(boolean diffCurrencySettle) {
        this.diffCurrencySettle = diffCurrencySettle;
    }

    public int getSettleEntryParam() {
        return settleEntryParam;
    }

    public void setSettleEntryParam(int settleEntryParam) {
        this.settleEntryParam = settleEntryParam;
    }

    public int getAsstSettleEntryParam() {
        return asstSettleEntryParam;
    }

    public void setAsstSettleEntryParam(int asstSettleEntryParam) {
        this.asstSettleEntryParam = asstSettleEntryParam;
    }

    public Date getSettleDate() {
        return settleDate;
    }

    public void setSettleDate(Date settleDate) {
        this.settleDate = settleDate;
    }

    public void setAsstAndCurSame(boolean asstAndCurSame) {
        this.asstAndCurSame = asstAndCurSame;
    }

    public String getSettleRelation() {
        return settleRelation;
    }

    public void setSettleRelation(String settleRelation) {
        this.settleRelation = settleRelation;
    }

    public boolean isSettleSelf() {
        return settleSelf;
    }

    public void setSettleSelf(boolean settleSelf) {
        this.settleSelf = settleSelf;
    }

    public boolean isOnlyByDim() {
        return onlyByDim;
    }

    public void setOnlyByDim(boolean onlyByDim) {
        this.onlyByDim = onlyByDim;
    }

    public boolean isPriorityByDim() {
        return priorityByDim;
    }

    public void setPriorityByDim(boolean priorityByDim) {
        this.priorityByDim = priorityByDim;
    }

    public PayDimensionHelper.DimFieldMappingResult getMainDimMapping() {
        return mainDimMapping;
    }

    public void setMainDimMapping(PayDimensionHelper.DimFieldMappingResult mainDimMapping) {
        this.mainDimMapping = mainDimMapping;
    }

    public PayDimensionHelper.DimFieldMappingResult getAsstDimMapping() {
        return asstDimMapping;
    }

    public void setAsstDimMapping(PayDimensionHelper.DimFieldMappingResult asstDimMapping) {
        this.asstDimMapping = asstDimMapping;
    }

    public Collection<Long> getAllDimensionIds() {
        return allDimensionIds;
    }

    public void setAllDimensionIds(Collection<Long> allDimensionIds) {
        this.allDimensionIds = allDimensionIds;
    }

    public void setMainOp(boolean mainOp) {
        this.mainOp = mainOp;
    }

    public boolean isOnlyByBotp() {
        return onlyByBotp;
    }

    public void setOnlyByBotp(boolean onlyByBotp) {
        this.onlyByBotp = onlyByBotp;
    }

    public boolean isOnlyByCoreBill() {
        return onlyByCoreBill;
    }

    public void setOnlyByCoreBill(boolean onlyByCoreBill) {
        this.onlyByCoreBill = onlyByCoreBill;
    }

    public boolean isOnlyByConBill() {
        return onlyByConBill;
    }

    public void setOnlyByConBill(boolean onlyByConBill) {
        this.onlyByConBill = onlyByConBill;
    }
}
