/*
 * Settlement service for ap_finapbill main bills against payment and paid assistant bills that, on
 * top of the base settlement, fills dimension values into both VO lists. getMainListVO and
 * getAsstListVO each prefer a dimension field mapping already set on the scheme and fall back to a
 * per-bill lookup when dimension settlement is active. Settled assistant entries are handed to
 * PayBillHandleHelper, and the settle relation reported is APPAYSETTLE.
 */
package kd.fi.ap.mservice;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.helper.PayDimensionHelper;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class ApPaySettleService extends AbstractApSettleService {


    @Override
    protected List<BillSettleVO> getMainListVO(DynamicObject[] mains) {
        List<BillSettleVO> mainList = super.getMainListVO(mains);
        // 如果已设置主单维度映射，则按映射填充维度值
        PayDimensionHelper.DimFieldMappingResult dimMapping = scheme.getMainDimMapping();
        if (dimMapping != null) {
            // settleEntryParam 1 selects detailentry with the mat-entry mapping; any other value,
            // such as 2, selects planentity with the plan-entry mapping.
            String entryKey = (scheme.getSettleEntryParam() == 1) ?
                    "detailentry" :
                    "planentity";
            Map<String, String> fieldMapping = (scheme.getSettleEntryParam() == 1) ?
                    dimMapping.getMatEntryMapping() :
                    dimMapping.getPlanEntryMapping();
            CommonSettleServiceHelper.fillDimensionValues(mainList, mains, entryKey, fieldMapping, null);
        } else {
            // 如果没有设置scheme.dimMapping，尝试为每个应付单单独查询维度值（仅在有维度结算时）
            if (scheme.isOnlyByDim() || scheme.isPriorityByDim() ||
                    (scheme.getAllDimensionIds() != null && !scheme.getAllDimensionIds().isEmpty())) {
                // The per-bill lookup runs when only-by or priority-by dimension is set or the
                // scheme carries any dimension ids; otherwise the list is returned without
                // dimension values.
                CommonSettleServiceHelper.fillMainDimensionValuesPerBill(mainList, mains,
                        "ap_finapbill", scheme.getSettleEntryParam(), null);
            }
        }
        return mainList;
    }

    /**
     * 获取辅单VO列表，并填充维度值
     */
    protected List<BillSettleVO> getAsstListVO(DynamicObject[] assts) {
        List<BillSettleVO> asstList = PayBillHandleHelper.getAsstListVO(assts);
        // 填充辅单维度值
        PayDimensionHelper.DimFieldMappingResult dimMapping = scheme.getAsstDimMapping();
        // The assistant mapping is used only when it has a mat-entry mapping; the entity name of
        // the first bill is passed along, or null when the array is empty.
        if (dimMapping != null && dimMapping.getMatEntryMapping() != null) {
            // 使用辅单的维度映射
            String asstEntity = assts != null && assts.length > 0 ?
                    assts[0].getDataEntityType().getName() : null;
            CommonSettleServiceHelper.fillDimensionValues(asstList, assts, "entry",
                    dimMapping.getMatEntryMapping(), asstEntity);
        } else {
            // 如果没有设置scheme.asstDimMapping，为每个付款单/预付单单独查询维度值（仅在有维度结算时）
            if (scheme.isOnlyByDim() || scheme.isPriorityByDim() ||
                    (scheme.getAllDimensionIds() != null && !scheme.getAllDimensionIds().isEmpty())) {
                Collection<Long> allDimIds = scheme.getAllDimensionIds();
                // Checked again because a priority or only-by flag alone can reach this branch
                // with no dimension ids to fill.
                if (allDimIds != null && !allDimIds.isEmpty()) {
                    // 按付款单和预付单分别填充所有维度
                    CommonSettleServiceHelper.fillAsstDimensionValuesForAllDims(asstList, assts, "cas_paybill", "entry",
                            allDimIds, null);
                    // Both the payment and the paid entity are filled over the same list and
                    // array, since the array is not split by bill type here.
                    CommonSettleServiceHelper.fillAsstDimensionValuesForAllDims(asstList, assts, "ap_paidbill", "entry",
                            allDimIds, null);
                }
            }
        }
        return asstList;
    }

    @Override
    public void disposeAsstBill(List<SettleRecordEntryVO> resultEntryList, SettleSchemeVO scheme) {
        PayBillHandleHelper.disposeByAsstBill(resultEntryList, scheme);
    }

    @Override
    protected String getSettleRelation() {
        return SettleRelationEnum.APPAYSETTLE.getValue();
    }
}
