/*
 * Finds the execution-control entries configured for an entity and operation, creates each entry's
 * plugin class as a validator, and returns a map from bill id to message for the bills that fail.
 * The bills are loaded once, with the union of the fields that every validator and every filter
 * condition needs. Each validator then sees only the bills that match its filter. needExecControl
 * runs for each bill and can turn a control off: on payment bills, control numbers in the
 * partial-settlement set are skipped when the bill's payment type does not allow partial payment.
 */
package kd.fi.ap.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.dev.BeanFactory;
import kd.fi.arapcommon.excecontrol.ExecCtrlHelper;
import kd.fi.arapcommon.excecontrol.IOthersExecCtrlService;
import kd.fi.arapcommon.helper.BOTPConditionHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 【应付收款】其他执行控制
 *
 */
public class ExecControlService {

    /**
     * Control numbers that apply only when a payment bill may be settled in part. The set is
     * filled in the constructor and read by needExecControl, and each new service instance has its
     * own copy.
     */
    private final Set<String> PART_IN_SETTLE_EXEC_CONTROL_ITEMS = new HashSet<>(64);

    public ExecControlService() {
        // 与部分结算相关的执行控制项
        PART_IN_SETTLE_EXEC_CONTROL_ITEMS.add("SZJK-PRE-0118");
    }

    private final static Log logger = LogFactory.getLog(ExecControlService.class);

    /**
     * 判断是否需要执行执行控制过滤：付款单的付款类型不支持部分付款时，PART_IN_SETTLE_EXEC_CONTROL_ITEMS 中的控制项不执行
     */
    public boolean needExecControl(String entity, String execNumber, DynamicObject bill) {
        // Starts as true, so every case the checks below do not match keeps the control active.
        boolean isNeed = true;
        // 为空的话，默认走后续的执行控制
        if (StringUtils.isEmpty(entity) || StringUtils.isEmpty(execNumber) || null == bill) {
            // Missing input never disables a control; it falls through to normal execution
            // control.
            return isNeed;
        }
        // 明细支持部分核销/部分付款
        if (PART_IN_SETTLE_EXEC_CONTROL_ITEMS.contains(execNumber) && "cas_paybill".equals(entity)) {
            // For payment bills, getExecControlInfo adds paymenttype.ispartpayment to the loaded
            // fields, so the flag read here is present on bills loaded there.
            DynamicObject obj = bill.getDynamicObject("paymenttype");
            // 不支持部分结算
            if (!obj.getBoolean("ispartpayment")) {
                isNeed = false;
            }
        }
        return isNeed;
    }

    /**
     * 获取其他执行控制的校验结果，返回单据ID与提示信息
     */
    public Map<Long, String> getExecControlInfo(String entityKey, String opName, Set<Long> billIds) {
        Map<Long, String> result = new HashMap<>(64);
        logger.info("ExecControlService getExecControlInfo entityKey is " + entityKey + ",opName is " + opName);
        // A blank entity or operation name returns an empty map, which means no bill is blocked.
        if (EmptyUtils.isEmpty(entityKey) || EmptyUtils.isEmpty(opName)) {
            return result;
        }
        DynamicObject[] execControls = ExecCtrlHelper.getNormalExecControl(entityKey, opName);
        if (ObjectUtils.isEmpty(execControls)) {
            return result;
        }
        // These are filled in parallel: the validators, their filter JSON and control number keyed
        // by plugin class name, and the union of field names to load.
        List<IOthersExecCtrlService> controlValidators = new ArrayList<>(64);
        Map<String, String> billDataFilterJsonMap = new HashMap<>(64);
        Map<String, String> execCtrlNumberMap = new HashMap<>(64);
        Set<String> selectors = new HashSet<>(64);
        for (DynamicObject execControl : execControls) {
            String dataFilterJson = execControl.getString("datafilterjson_tag");
            String plugin = execControl.getString("plugin");
            try {
                // 用Class.forName方式获取配置的插件
                IOthersExecCtrlService execControlValidator = (IOthersExecCtrlService) BeanFactory.getBean(Class.forName(plugin));
                controlValidators.add(execControlValidator);
                selectors.addAll(execControlValidator.preparePropertys());
                billDataFilterJsonMap.put(plugin, dataFilterJson);
                // The fields that the filter formula references are added so that isMatch can
                // evaluate it against the loaded bills.
                selectors.addAll(BOTPConditionHelper.getFormulaFieldsName(entityKey, dataFilterJson));
                execCtrlNumberMap.put(plugin, execControl.getString("number"));
            } catch (ClassNotFoundException ignored) {
                logger.info("ExecControlService [" + execControl.getString("number") + "] getExecControlInfo ClassNotFoundException is : " + plugin);
            }
        }
        logger.info("ExecControlService getExecControlInfo controlValidators size : " + controlValidators.size());
        // 判断是否需要对付款单进行部分结算的判断
        if ("cas_paybill".equals(entityKey)) {
            selectors.add("paymenttype.ispartpayment");
        }
        // A single load serves every validator, and it fetches only the fields collected above.
        DynamicObject[] otherBills = BusinessDataServiceHelper.load(entityKey, String.join(",", selectors), new QFilter[]{
                new QFilter("id", "in", billIds)
        });
        // No matching bills, for example an empty billIds set, gives an empty result.
        if (ObjectUtils.isEmpty(otherBills)) {
            return result;
        }
        for (IOthersExecCtrlService validator : controlValidators) {
            // The filter and number are looked up by the validator's runtime class name, the same
            // key used when the plugin was registered above.
            String plugin = validator.getClass().getName();
            String dataFilterJson = billDataFilterJsonMap.get(plugin);
            List<DynamicObject> needValidatorBills = new ArrayList<>(64);
            for (DynamicObject otherBill : otherBills) {
                // A bill that an earlier validator already flagged is not offered to later ones.
                // The order of the configured controls therefore decides which message a bill ends
                // up with.
                if (result.containsKey(otherBill.getLong("id"))) {
                    continue;
                }
                boolean isMatch = BOTPConditionHelper.isMatch(otherBill, dataFilterJson);
                // 过滤掉不满足条件或不需要执行控制的单据
                if (!isMatch || !this.needExecControl(entityKey, execCtrlNumberMap.get(plugin), otherBill)) {
                    continue;
                }
                needValidatorBills.add(otherBill);
            }
            // A validator is called only when at least one bill passes its filter and
            // needExecControl.
            if (needValidatorBills.isEmpty()) {
                continue;
            }
            // The validator returns failing bill ids mapped to messages, and these are merged into
            // the overall result.
            Map<Long, String> messageMap = validator.validate(needValidatorBills.toArray(new DynamicObject[0]));
            if (EmptyUtils.isNotEmpty(messageMap)) {
                result.putAll(messageMap);
            }
        }
        return result;
    }

}
