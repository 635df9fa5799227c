// Replacement for the shared AR/AP library's purchase write-back: the rows go to the purchase
// application's prepaid-amount services, orders and contracts apart. That application is not
// rebuilt: the platform stand-in logs the calls.
package kd.fi.arapcommon.helper;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.servicehelper.DispatchServiceHelper;

public class Settle4ScmcHelper {

    public static void writeBackPurOrderOrContract(List<Map<String, Object>> rows, boolean isAr) {
        List<Map<String, Object>> contractRows = rows.stream().filter(row -> ((Long) row.getOrDefault("contractID", 0L)) != 0L)
                .collect(Collectors.toList());
        List<Map<String, Object>> orderRows = rows.stream().filter(row -> !contractRows.contains(row)).collect(Collectors.toList());
        if (!orderRows.isEmpty()) {
            DispatchServiceHelper.invokeBizService("scmc", "pm", "PurService", "WbPrePaidAmount", new Object[]{orderRows});
        }
        if (!contractRows.isEmpty()) {
            DispatchServiceHelper.invokeBizService("scmc", "conm", "PurConmService", "WbPrePaidAmount", new Object[]{contractRows});
        }
    }
}
