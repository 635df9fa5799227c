// Replacement for the shared AR/AP library's push request row: the source bill and entry, the
// transfer type, the target field values and the plan rows.
package kd.fi.arapcommon.api.param;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AssignBillPushParam {

    private Long sourBillId;

    private Long sourBillEntryId;

    private String transferType;

    private Map<String, Object> tarFieldValueMap = new HashMap<>();

    private List<Map<String, Object>> tarInvEntrys;

    public Long getSourBillId() {
        return sourBillId;
    }

    public void setSourBillId(Long sourBillId) {
        this.sourBillId = sourBillId;
    }

    public Long getSourBillEntryId() {
        return sourBillEntryId;
    }

    public void setSourBillEntryId(Long sourBillEntryId) {
        this.sourBillEntryId = sourBillEntryId;
    }

    public String getTransferType() {
        return transferType;
    }

    public void setTransferType(String transferType) {
        this.transferType = transferType;
    }

    public Map<String, Object> getTarFieldValueMap() {
        return tarFieldValueMap;
    }

    public void setTarFieldValueMap(Map<String, Object> tarFieldValueMap) {
        this.tarFieldValueMap = tarFieldValueMap;
    }

    public List<Map<String, Object>> getTarInvEntrys() {
        return tarInvEntrys;
    }

    public void setTarInvEntrys(List<Map<String, Object>> tarInvEntrys) {
        this.tarInvEntrys = tarInvEntrys;
    }
}
