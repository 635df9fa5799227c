/*
 * Prepares both sides of a self-settlement of payable bills, where one bill's positive lines are
 * offset against its own negative lines, and then hands the matching to settle helpers. The main
 * side keeps only VOs whose entry unsettled amount is above zero and the assistant side keeps only
 * those below zero. Both sides then get payment dimension values copied from the bills, using the
 * scheme's dimension mapping when there is one and otherwise the scheme's own dimension settings.
 * Settling and disposing main bills both set the scheme's self-settle flag before going on.
 */
package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.ap.mservice.helper.SettleServiceHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.helper.PayDimensionHelper;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 应付自结算核销：单据和自身核销时使用
 */
@SdkDeprecated
public class ApSelfSettleService extends AbstractApSettleService {
  @Override
  protected List<BillSettleVO> getMainListVO(DynamicObject[] mains) {
    List<BillSettleVO> mainList = super.getMainListVO(mains);
    // 剔除分录未结算金额为0或负数的单据
    for (int i = mainList.size() - 1; i >= 0; i--) {
      // Walking from the end means removing an element never shifts an element that has not been
      // visited yet.
      BillSettleVO mainVO = mainList.get(i);
      // Zero is dropped as well: amounts of 0 or -50 are removed, while 100 stays.
      if (mainVO.getEntryUnSettleAmt().compareTo(BigDecimal.ZERO) <= 0) {
        mainList.remove(mainVO);
      }
    }
    // 填充主方单据的维度值
    fillPayDimensionValues(mainList, mains, scheme.getMainDimMapping());
    return mainList;
  }

  /**
   * The assistant list is built by FinApBillHandleHelper from the current scheme rather than by
   * the superclass, and is filtered the other way round from the main list.
   */
  protected List<BillSettleVO> getAsstListVO(DynamicObject[] assts) {
    List<BillSettleVO> asstList = FinApBillHandleHelper.getAsstListVO(assts, scheme);
    // 剔除分录未结算金额为0或正数的单据
    for (int i = asstList.size() - 1; i >= 0; i--) {
      BillSettleVO asstVO = asstList.get(i);
      // Only strictly negative amounts survive: -30 stays, while 0 or 20 is removed.
      if (asstVO.getEntryUnSettleAmt().compareTo(BigDecimal.ZERO) >= 0) {
        asstList.remove(asstVO);
      }
    }
    // 填充辅方单据的维度值
    fillPayDimensionValues(asstList, assts, scheme.getAsstDimMapping());
    return asstList;
  }

  /**
   * 填充付款维度字段（付款组织等）的值
   * 优先使用PayDimensionHelper返回的映射关系
   *
   * @param voList      VO列表
   * @param bills       单据数据（包含详细分录或计划分录）
   * @param dimMapping  维度字段映射结果（从PayDimensionHelper获取，优先使用）
   */
  private void fillPayDimensionValues(List<BillSettleVO> voList,
                                      DynamicObject[] bills,
                                      PayDimensionHelper.DimFieldMappingResult dimMapping) {
    // Null or empty input leaves the VOs unchanged.
    if (voList == null || voList.isEmpty() || bills == null || bills.length == 0) {
      return;
    }

    // 有维度映射信息时，按映射直接填充
    if (dimMapping != null) {
      // A settle entry parameter of 1 selects detail entries with the material mapping, and any
      // other value selects plan entries with the plan mapping.
      String entryKey = scheme.getSettleEntryParam() == 1 ? "detailentry" : "planentity";
      Map<String, String> fieldMapping = scheme.getSettleEntryParam() == 1 ?
          dimMapping.getMatEntryMapping() : dimMapping.getPlanEntryMapping();

      CommonSettleServiceHelper.fillDimensionValues(voList, bills, entryKey, fieldMapping, null);
      // Returning here keeps the scheme's dimension settings from also being applied.
      return;
    }

    // 没有维度映射信息时，按方案的维度设置填充
    if (scheme.isOnlyByDim() || scheme.isPriorityByDim()) {
      // 收集所有需要结算的维度ID的并集
      Collection<Long> unionDimIds = scheme.getAllDimensionIds();
      // A non-empty union of dimension ids fills by that union, and otherwise each bill's main
      // dimensions are used. If the scheme is neither only-by-dimension nor priority-by-dimension,
      // nothing is filled.
      if (unionDimIds != null && !unionDimIds.isEmpty()) {
        CommonSettleServiceHelper.fillSelfDimensionValuesByUnionDims(
            voList, bills, "ap_finapbill", scheme.getSettleEntryParam(),
            unionDimIds, null);
      } else {
        CommonSettleServiceHelper.fillMainDimensionValuesPerBill(
            voList, bills, "ap_finapbill", scheme.getSettleEntryParam(), null);
      }
    }
  }

  @Override
  protected List<SettleRecordVO> doSettle(
      List<BillSettleVO> mainList, List<BillSettleVO> asstList,
      SettleSchemeVO scheme, String settleType) {
    // 设置为自结算
    scheme.setSettleSelf(true);
    // The flag is set on the scheme that is passed in before the path is chosen, so both the
    // different-currency helper and the same-currency helper see it.
    if (scheme.isDiffCurrencySettle()) {
      return SettleServiceHelper.diffCurrencySettle(mainList, asstList, scheme, settleType);
    }
    return SettleServiceHelper.settleSelf(mainList, asstList, scheme, settleType);
  }

  @Override
  protected void batchDisposeMainBill(List<SettleRecordVO> voList, SettleSchemeVO scheme) {
    // The superclass then disposes main bills with the self-settle flag already set.
    scheme.setSettleSelf(true);
    super.batchDisposeMainBill(voList, scheme);
  }

  @Override
  public void disposeAsstBill(List<SettleRecordEntryVO> entryList, SettleSchemeVO scheme) {
    // Assistant entries go straight to FinApBillHandleHelper instead of the inherited handling.
    FinApBillHandleHelper.disposeByAsstBill(entryList, scheme);
  }

  @Override
  protected String getSettleRelation() {
    return SettleRelationEnum.APSELF.getValue();
  }
}
