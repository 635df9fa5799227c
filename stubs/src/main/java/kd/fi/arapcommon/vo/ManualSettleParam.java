// Replacement for the shared AR/AP library's manual settle options, as the settle page fills them.
package kd.fi.arapcommon.vo;

import java.util.Date;

public class ManualSettleParam {

    private boolean diffCurrencySettle;

    private int settleEntryParam;

    private Date settleDate;

    private boolean asstAndCurSame;

    private boolean singleSettle;

    private boolean settleSelfFirst;

    private boolean total;

    private Long orgPk;

    private boolean onlyByPayDim;

    private boolean priorityByPayDim;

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

    public Date getSettleDate() {
        return settleDate;
    }

    public void setSettleDate(Date settleDate) {
        this.settleDate = settleDate;
    }

    public boolean isAsstAndCurSame() {
        return asstAndCurSame;
    }

    public void setAsstAndCurSame(boolean asstAndCurSame) {
        this.asstAndCurSame = asstAndCurSame;
    }

    public boolean isSingleSettle() {
        return singleSettle;
    }

    public void setSingleSettle(boolean singleSettle) {
        this.singleSettle = singleSettle;
    }

    public boolean isSettleSelfFirst() {
        return settleSelfFirst;
    }

    public void setSettleSelfFirst(boolean settleSelfFirst) {
        this.settleSelfFirst = settleSelfFirst;
    }

    public boolean isTotal() {
        return total;
    }

    public void setTotal(boolean total) {
        this.total = total;
    }

    public Object getOrgPk() {
        return orgPk;
    }

    public void setOrgPk(Long orgPk) {
        this.orgPk = orgPk;
    }

    public boolean isOnlyByPayDim() {
        return onlyByPayDim;
    }

    public void setOnlyByPayDim(boolean onlyByPayDim) {
        this.onlyByPayDim = onlyByPayDim;
    }

    public boolean isPriorityByPayDim() {
        return priorityByPayDim;
    }

    public void setPriorityByPayDim(boolean priorityByPayDim) {
        this.priorityByPayDim = priorityByPayDim;
    }
}
