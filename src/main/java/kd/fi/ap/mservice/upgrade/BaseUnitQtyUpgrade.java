/*
 * Recomputes the conversion rate and the base-unit quantity on the detail rows of payables finance
 * bills whose billsrctype is "1", and skips everything when AP is not initialised. Bill ids are
 * read into a DataSet, copied, and handled in batches of 20000 unless a config key sets the size.
 * Each batch loads its bills, sets each row's rate and rate times quantity, and saves the batch.
 * Two instance caches, one for material-unit rows and one for rates, persist across all batches in
 * one run.
 */
package kd.fi.ap.mservice.upgrade;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.fi.arapcommon.util.CollectionUtils;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.vo.MaterialRow;

/**
 * 应付单换算率、基本单位数量刷历史数据
 */
public class BaseUnitQtyUpgrade implements IUpgradeService {

    private static Log logger = LogFactory.getLog(BaseUnitQtyUpgrade.class);
    /**
     * 转化率缓存
     */
    private Map<String, BigDecimal> convertRateMap = new HashMap<>(8);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // 应付没初始化，直接不用执行
        if (ArApHelper.queryApIsNotInit()) {
            Map<String, Object> resultMap = new HashMap<>(4);
            resultMap.put("info", "is not need Upgrade");
            resultMap.put("success", Boolean.TRUE);
            return new UpgradeResult(resultMap);
        }
        Map<String, Object> resultMap = new HashMap<>(4);
        boolean success = true;
        String log = "BaseUnitQty Upgrade SUCCESS!";
        String info = "BaseUnitQty Upgrade SUCCESS!";
        resultMap.put("success", success);
        resultMap.put("log", log);
        resultMap.put("el", "");
        resultMap.put("info", info);
        try {
            upgrade();
        } catch (Exception e) {
            // The stack trace becomes both log and info, and the success entry turns false.
            success = false;
            log = getStackTraceMessage(e);
            info = log;
            resultMap.put("success", success);
            resultMap.put("log", log);
            resultMap.put("el", "");
            resultMap.put("info", info);
        }
        return new UpgradeResult(resultMap);
    }

    /**
     * 执行工程方法
     */
    private void upgrade() {
        Map<String, MaterialRow> rowMap = new HashMap<>(10);
        QFilter qf = new QFilter("billsrctype", "=", "1");
        DataSet copyRows = null;
        try (final DataSet finbillDataSet = QueryServiceHelper.queryDataSet("ap_finapbill_id", "ap_finapbill", "id", new QFilter[] {qf}, null, -1)){
            if (finbillDataSet.isEmpty()) {
                return;
            }
            // 复制rows使用
            copyRows = finbillDataSet.copy();
            // 开始分批handle
            int baseUnitQtyUpgradeSize = 20000;
            String baseUnitQtyUpgradeSizeStr = StdConfig.get("baseUnitQtyUpgradeSize");
            if (!ObjectUtils.isEmpty(baseUnitQtyUpgradeSizeStr)) {
                logger.info("baseUnitQtyUpgradeSizeStr : {}", baseUnitQtyUpgradeSizeStr);
                // A non-numeric config value makes parseInt throw; the caller reports that
                // exception in the log.
                baseUnitQtyUpgradeSize = Integer.parseInt(baseUnitQtyUpgradeSizeStr);
            }
            CollectionUtils.batchHandleCollection(copyRows,baseUnitQtyUpgradeSize,batchList -> {
                if (batchList == null || batchList.isEmpty()) {
                    return;
                }
                // 所有id去重
                Set<Long> idSet = batchList.stream().map(row -> row.getLong("id")).collect(Collectors.toSet());
                // 需要处理的字段：物料、计量单位、换算率、基本单位数量、数量
                final DynamicObject[] finbills = BusinessDataServiceHelper.load("ap_finapbill",
                    "detailentry.material,detailentry.measureunit,detailentry.e_unitconvertrate,detailentry.e_baseunitqty,detailentry.quantity",
                    new QFilter[] {new QFilter("id", "in", idSet)});
                for (DynamicObject finbill : finbills) {
                    DynamicObjectCollection entries = finbill.getDynamicObjectCollection("detailentry");
                    for (DynamicObject entry : entries) {
                        DynamicObject material = entry.getDynamicObject("material");
                        if (!ObjectUtils.isEmpty(material)) {
                            DynamicObject baseunit = material.getDynamicObject("baseunit");
                            // 获取单位信息
                            DynamicObject measureUnit = entry.getDynamicObject("measureunit");
                            long materialID = (Long)material.getPkValue();
                            long measureUnitID = (Long)measureUnit.getPkValue();
                            // The cache key joins material and unit ids with a dash; for example,
                            // material 101 with unit 7 gives "101-7".
                            String key = materialID + "-" + measureUnitID;
                            MaterialRow row = null;
                            // 检查缓存
                            if (!rowMap.containsKey(key)) {
                                // 构造物料基本单位行对象
                                row = this.buildMaterialRow(material, baseunit, measureUnitID);
                                // 放入缓存
                                rowMap.put(key, row);
                            } else {
                                row = rowMap.get(key);
                            }
                            // 换算率
                            entry.set("e_unitconvertrate",row.getUnitCoefficient());
                            BigDecimal quantity = entry.getBigDecimal("quantity");
                            // 基本单位数量
                            entry.set("e_baseunitqty",
                                row.getUnitCoefficient().multiply(quantity));
                        }
                    }
                }
                // Each batch is saved on its own, so batches that were already saved stay saved if
                // a later batch throws.
                SaveServiceHelper.save(finbills);
            });
        } finally {
            if (copyRows != null) {
                copyRows.close();
            }
        }
    }

    private MaterialRow buildMaterialRow(DynamicObject material, DynamicObject baseunit, long measureUnitPk) {
        MaterialRow row = new MaterialRow();
        row.setMaterialPk((Long)material.getPkValue());
        row.setSpecType(material.getString("modelnum"));
        // Without a base unit on the material, the measure unit itself is used, so the rate lookup
        // converts a unit to itself.
        row.setBaseUnitPk(baseunit != null ? (Long)baseunit.getPkValue() : measureUnitPk);
        row.setMeasureUnitPk(measureUnitPk);
        // 获取转化率
        BigDecimal convertRate = this.getConvertRate(row.getMaterialPk(), row.getMeasureUnitPk(), row.getBaseUnitPk());
        // When no rate is found, 1 is used, so the base-unit quantity then equals the entered
        // quantity.
        row.setUnitCoefficient(convertRate != null ? convertRate : BigDecimal.ONE);
        DynamicObject taxrate = material.getDynamicObject("taxrate");
        if (!ObjectUtils.isEmpty(taxrate)) {
            row.setTaxRatePk((Long)taxrate.getPkValue());
        }
        return row;
    }

    /**
     * 根据物料、原单位、目标单位查询转化率
     */
    private BigDecimal getConvertRate(Long materialId, Long srcUnitId, Long desUnitId) {
        // The rate key uses underscores, for example "101_7_3", and is kept apart from the
        // dash-joined keys of the row cache.
        String key = materialId.longValue() + "_" + srcUnitId.longValue() + "_" + desUnitId.longValue();
        BigDecimal value = convertRateMap.get(key);
        if (value != null) {
            return value;
        }
        BigDecimal unitRateConv = UnitConvertHelper.getUnitRateConv(materialId, srcUnitId, desUnitId);
        convertRateMap.put(key, unitRateConv);
        return unitRateConv;
    }

    private String getStackTraceMessage(Exception e) {
        return ArApHelper.getStackTraceMessage(e);
    }
}
