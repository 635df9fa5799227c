/*
 * Runs data-upgrade plug-ins through Runner by class name and checks the tables and entities they
 * leave behind. Data is raw JSON text; its "@sql" key seeds or drops tables per route before the
 * plug-in runs, and an ap_init row with isfinishinit true marks initialisation as finished. The
 * tests check that stamps and switches are written only in the right init state and not twice,
 * that plug-ins report failure when their tables or settings are unusable, and the values several
 * plug-ins compute.
 */
package kd.fi.ap.mservice.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runner;

class UpgradePluginsTest {

    /**
     * Marks ap initialisation as finished; some plug-ins write only with it and others only
     * without it.
     */
    private static final String AP_INIT = "\"ap_init\": [{\"id\": 1, \"isfinishinit\": true}]";

    /**
     * Four null positional arguments, so the upgrade methods run without upgrade parameters.
     */
    private static final String NO_ARGS = "[null, null, null, null]";

    private static JSONObject run(String data, String cls, String method) throws Exception {
        return Runner.run(data, cls, method, NO_ARGS);
    }

    private static JSONObject runExample(String cls, String method) throws Exception {
        return run(new String(Files.readAllBytes(Paths.get("examples/upgrade-data.json")), "UTF-8"), cls, method);
    }

    /**
     * Tables are grouped by route, such as "ap" or "ai"; a route the run never touched reads as an
     * empty array.
     */
    private static JSONArray table(JSONObject out, String route, String table) {
        JSONObject tables = out.getJSONObject("tables").getJSONObject(route);
        return tables == null ? new JSONArray() : tables.getJSONArray(table);
    }

    /**
     * Prefixes the package, so cls may carry a subpackage such as
     * "upgrade.BaddebtForPlanUpgradePlugin".
     */
    private static JSONArray stdconfigAfter(String data, String cls, String method) throws Exception {
        return table(run(data, "kd.fi.ap.mservice." + cls, method), "ap", "t_ap_stdconfig");
    }

    /**
     * TransferByPlan with init finished writes exactly one stamp row. When t_ap_stdconfig already
     * holds a stamp row with value 'old', LiquidateByPlan adds none and keeps 'old'.
     * BaddebtForPlan writes nothing before init and one stamp after it.
     */
    @Test
    void versionStampsAreWrittenOnceAndOnlyAfterInit() throws Exception {
        JSONArray rows = stdconfigAfter("{" + AP_INIT + "}", "TransferByPlanUpgradePlugin", "afterExecuteSqlWithResult");
        assertEquals(1, rows.size());
        assertEquals("BIZ_V5.0.023_DataUpgrade", rows.getJSONObject(0).getString("fkey"));
        // The seeded row's columns run id, value, key and a fourth, as fvalue and fkey are read
        // back below.
        String existing = "{" + AP_INIT + ", \"@sql\": {\"ap\": [\"insert into t_ap_stdconfig values (1737051620820126721, 'old', 'BIZ_V6.0.001_DataUpgrade', 'd')\"]}}";
        rows = stdconfigAfter(existing, "LiquidateByPlanUpgradePlugin", "afterExecuteSqlWithResult");
        assertEquals(1, rows.size());
        assertEquals("old", rows.getJSONObject(0).getString("fvalue"));
        assertEquals(0, stdconfigAfter("{}", "upgrade.BaddebtForPlanUpgradePlugin", "afterExecuteSqlWithResult").size());
        assertEquals("BIZ_V6.0.4_DataUpgrade", stdconfigAfter("{" + AP_INIT + "}", "upgrade.BaddebtForPlanUpgradePlugin",
                "afterExecuteSqlWithResult").getJSONObject(0).getString("fkey"));
    }

    /**
     * The new-customer switch is written before init and not after. ApNewApplyPayCurrency keeps an
     * existing row instead of adding a second, writes "true" when none exists, and writes nothing
     * once init is finished.
     */
    @Test
    void newCustomerSwitchesAreWrittenOnlyBeforeInit() throws Exception {
        JSONArray rows = stdconfigAfter("{}", "upgrade.NewCustomerUseNewSettleUpgradePlugin", "afterExecuteSqlWithResult");
        assertEquals("isNewCustomerUseNewSettle", rows.getJSONObject(0).getString("fkey"));
        assertEquals(0, stdconfigAfter("{" + AP_INIT + "}", "upgrade.NewCustomerUseNewSettleUpgradePlugin", "afterExecuteSqlWithResult").size());
        String existing = "{\"@sql\": {\"ap\": [\"insert into t_ap_stdconfig values (1, 'false', 'newApplyPayCurrency', 'd')\"]}}";
        rows = stdconfigAfter(existing, "upgrade.ApNewApplyPayCurrencyUpgradePlugin", "beforeExecuteSqlWithResult");
        assertEquals(1, rows.size());
        assertEquals("true", stdconfigAfter("{}", "upgrade.ApNewApplyPayCurrencyUpgradePlugin", "beforeExecuteSqlWithResult")
                .getJSONObject(0).getString("fvalue"));
        assertEquals(0, stdconfigAfter("{" + AP_INIT + "}", "upgrade.ApNewApplyPayCurrencyUpgradePlugin", "beforeExecuteSqlWithResult").size());
    }

    /**
     * On the example data the AI amount types collapse into a single row, and every entry row ends
     * up under the type with id 42.
     */
    @Test
    void amountTypeIsMergedIntoTheOtherTypeOfTheApp() throws Exception {
        JSONObject out = runExample(AiAmountTypeUpgradePlugin.class.getName(), "afterExecuteSqlWithResult");
        assertEquals(1, table(out, "ai", "t_ai_amounttype").size());
        assertTrue(table(out, "ai", "t_ai_amounttypeentry").stream().allMatch(r -> ((JSONObject) r).getLongValue("fid") == 42L));
    }

    /**
     * Seeds two amount types and drops their entry table so the merge cannot complete; the result
     * reports failure and both type rows remain. The table then gives each plug-in an unusable
     * input, a batch size of "x" or a dropped config, verify-record or accrual-aging entry table,
     * and each must report success false. The plug-in name is the assertion message, so a failing
     * case names itself.
     */
    @Test
    void failedUpgradesAreReportedAsFailed() throws Exception {
        JSONObject out = run("{" + AP_INIT + ", \"@sql\": {\"ai\": [\"insert into t_ai_amounttype values (768869429894187008, '+HKZHSKFXOX')\","
                + " \"insert into t_ai_amounttype values (42, '+HKZHSKFXOX')\", \"drop table t_ai_amounttypeentry\"]}}",
                AiAmountTypeUpgradePlugin.class.getName(), "afterExecuteSqlWithResult");
        assertFalse(out.getJSONObject("result").getBooleanValue("success"));
        assertEquals(2, table(out, "ai", "t_ai_amounttype").size());
        String badBatchSize = "{" + AP_INIT + ", \"ap_finapbill\": [{\"id\": 1, \"billsrctype\": \"1\"}],"
                + " \"ap_stdconfig\": [{\"id\": 1, \"key\": \"baseUnitQtyUpgradeSize\", \"value\": \"x\"}]}";
        String noConfigTable = "\"@sql\": {\"ap\": [\"drop table t_ap_stdconfig\"]}";
        String[][] failing = {{badBatchSize, "upgrade.BaseUnitQtyUpgrade", "afterExecuteSqlWithResult"},
            {"{" + noConfigTable + "}", "upgrade.ApNewApplyPayCurrencyUpgradePlugin", "beforeExecuteSqlWithResult"},
            {"{" + noConfigTable + "}", "upgrade.NewCustomerUseNewSettleUpgradePlugin", "afterExecuteSqlWithResult"},
            {"{" + AP_INIT + ", " + noConfigTable + "}", "TransferByPlanUpgradePlugin", "afterExecuteSqlWithResult"},
            {"{" + AP_INIT + ", " + noConfigTable + "}", "LiquidateByPlanUpgradePlugin", "afterExecuteSqlWithResult"},
            {"{" + AP_INIT + ", " + noConfigTable + "}", "upgrade.BaddebtForPlanUpgradePlugin", "afterExecuteSqlWithResult"},
            {"{" + AP_INIT + ", \"@sql\": {\"ap\": [\"drop table t_ap_verifyrecord\"]}}", "upgrade.VerifyRecordFarmUpgradePlugin", "beforeExecuteSqlWithResult"},
            {"{\"@sql\": {\"ap\": [\"insert into t_ap_accrualaging values (1, '0')\", \"drop table t_ap_accrualagingentry\"]}}",
                "upgrade.ApAccrualAgingUpgradePlugin", "afterExecuteSqlWithResult"}};
        for (String[] c : failing) {
            assertFalse(run(c[0], "kd.fi.ap.mservice." + c[1], c[2]).getJSONObject("result").getBooleanValue("success"), c[1]);
        }
    }

    /**
     * Sections are labelled by day ranges and then year ranges, in table order: 0-30, ≥30, 0-1,
     * 1-3, ≥3.
     */
    @Test
    void agingSectionsAreLabelledByDaysAndYears() throws Exception {
        JSONArray entries = table(runExample(ApAccrualAgingUpgradePlugin.class.getName(), "afterExecuteSqlWithResult"), "ap", "t_ap_accrualagingentry");
        String[] labels = entries.stream().map(r -> ((JSONObject) r).getString("fsectionlang")).toArray(String[]::new);
        assertEquals("[0-30, ≥30, 0-1, 1-3, ≥3]", java.util.Arrays.toString(labels));
    }

    /**
     * On the example data the saved print condition mentions billstatus and the first config row
     * is "false". An existing condition "mine" is kept, and with no init row the run writes two
     * config rows, the second "true". A pre-seeded showDiffMenuByCus row still leaves two rows, so
     * that switch is not duplicated.
     */
    @Test
    void printConditionIsSavedAndSwitchesFollowInitState() throws Exception {
        JSONObject out = runExample(ApPayApplyPrintConditionUpgradePlugin.class.getName(), "afterExecuteSqlWithResult");
        JSONObject parameter = out.getJSONObject("entities").getJSONArray("bill_parameter").getJSONObject(0);
        assertTrue(parameter.getString("printconditionvalue").contains("billstatus"));
        assertEquals("false", table(out, "ap", "t_ap_stdconfig").getJSONObject(0).getString("fvalue"));
        out = run("{\"bill_parameter\": [{\"formid\": \"ap_payapply\", \"printconditionvalue\": \"mine\"}]}",
                ApPayApplyPrintConditionUpgradePlugin.class.getName(), "afterExecuteSqlWithResult");
        assertEquals("mine", out.getJSONObject("entities").getJSONArray("bill_parameter").getJSONObject(0).getString("printconditionvalue"));
        assertEquals(2, table(out, "ap", "t_ap_stdconfig").size());
        assertEquals("true", table(out, "ap", "t_ap_stdconfig").getJSONObject(1).getString("fvalue"));
        out = run("{\"@sql\": {\"ap\": [\"insert into t_ap_stdconfig values (904, 'true', 'showDiffMenuByCus', 'd')\"]}}",
                ApPayApplyPrintConditionUpgradePlugin.class.getName(), "afterExecuteSqlWithResult");
        assertEquals(2, table(out, "ap", "t_ap_stdconfig").size());
    }

    /**
     * On the example data five grants result, one of them giving role R1 the permission item
     * checked here.
     */
    @Test
    void newPermissionItemsAreGrantedWhereTheOldOnesWere() throws Exception {
        JSONArray grants = runExample(ApPermItemAuthUpgradeService.class.getName(), "afterExecuteSqlWithResult")
                .getJSONObject("entities").getJSONArray("perm_grant");
        assertEquals(5, grants.size());
        assertTrue(grants.stream().anyMatch(g -> "R1".equals(((JSONObject) g).getString("role"))
                && "/LSMQBAL/70Y".equals(((JSONObject) g).getString("permitem"))));
    }

    /**
     * The first three verify records end with inter-cost amounts 10, 22 and 30, and the second
     * entry row with 7.
     */
    @Test
    void verifyRecordsTakeTheAmountOfTheirDeductionFlag() throws Exception {
        JSONObject out = runExample(VerifyRecordFarmUpgradePlugin.class.getName(), "beforeExecuteSqlWithResult");
        JSONArray records = table(out, "ap", "t_ap_verifyrecord");
        assertEquals(10, records.getJSONObject(0).getIntValue("fverifyintercostamt"));
        assertEquals(22, records.getJSONObject(1).getIntValue("fverifyintercostamt"));
        assertEquals(30, records.getJSONObject(2).getIntValue("fverifyintercostamt"));
        assertEquals(7, table(out, "ap", "t_ap_verifyrecordentry").getJSONObject(1).getIntValue("fverifyintercostamt"));
    }

    /**
     * Bill 501's two entries receive base-unit quantities 48 and 5, while the next bill's entry
     * gets no e_baseunitqty field at all.
     */
    @Test
    void baseUnitQuantityFollowsTheConversionRate() throws Exception {
        JSONArray bills = runExample(BaseUnitQtyUpgrade.class.getName(), "afterExecuteSqlWithResult")
                .getJSONObject("entities").getJSONArray("ap_finapbill");
        JSONObject converted = bills.getJSONObject(0);
        assertEquals(501L, converted.getLongValue("id"));
        assertEquals(48, converted.getJSONArray("detailentry").getJSONObject(0).getIntValue("e_baseunitqty"));
        assertEquals(5, converted.getJSONArray("detailentry").getJSONObject(1).getIntValue("e_baseunitqty"));
        assertFalse(bills.getJSONObject(1).getJSONArray("detailentry").getJSONObject(0).containsKey("e_baseunitqty"));
    }

    /**
     * The first detail row gets source bill 900 and source entry 9001, while the second has a zero
     * source bill id.
     */
    @Test
    void sourceIdsAreCopiedForBillsWithASourceType() throws Exception {
        JSONArray rows = table(runExample(FinApNewSrcIdFieldUpgradeHandle.class.getName(), "afterExecuteSqlWithResult"),
                "ap", "t_ap_finapbilldetailentry_e");
        assertEquals(900L, rows.getJSONObject(0).getLongValue("fsrcbillid"));
        assertEquals(9001L, rows.getJSONObject(0).getLongValue("fsrcbillentryid"));
        assertEquals(0L, rows.getJSONObject(1).getLongValue("fsrcbillid"));
    }
}
