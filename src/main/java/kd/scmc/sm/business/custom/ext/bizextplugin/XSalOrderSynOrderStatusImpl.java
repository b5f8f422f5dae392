/*
 * Recomputes the close status of each sales order row and of the whole order. A row of line type
 * 010 closes when its outbound base quantity reaches the minimum delivery quantity. Another row
 * whose control criterion is 1 closes when its receivable amount reaches its amount with tax.
 * Every other row keeps its stored status. One open row keeps the order open; otherwise the order
 * is marked closed and given a closer and a close date.
 */
package kd.scmc.sm.business.custom.ext.bizextplugin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scmc.sm.enums.CloseStatusEnum;
import kd.scmc.sm.enums.RowCloseStatusEnum;
import kd.sdk.scmc.sm.extpoint.IXSalOrderCasePlugin;

public class XSalOrderSynOrderStatusImpl implements IXSalOrderCasePlugin {

  private static final Log logger = LogFactory.getLog(XSalOrderSynOrderStatusImpl.class);

  @Override
  public boolean activeSynOrderBillStatus(DynamicObject srcBill) {
    DynamicObjectCollection billEntry = srcBill.getDynamicObjectCollection("billentry");//单据分录
    boolean billClose = true; //整单关闭标识
    // With no rows the flag stays true, so the order is marked closed.
    if (billEntry != null && !billEntry.isEmpty()) {
      //判断单据行上的行类型是否为010商品
      int size = billEntry.size();
      for (int i = 0; i < size; i++) {
        DynamicObject row = billEntry.get(i); //单据行
        DynamicObject lineType = row.getDynamicObject("linetype");//行类型
        String number = lineType.getString("number");//行类型编码
        String controlCriterion = lineType.getString("controlcriterion");//行类型 控制标准
        //行类型为（010）商品时，行关闭条件为：单据行上的“累计销售出库数量”大于等于“最小单位销售出库数量”
        if ("010".equals(number)) {
          BigDecimal deliverBaseQtyDown = row.getBigDecimal("deliverbaseqtydown"); //最小单位销售出库数量
          BigDecimal invBaseQty = row.getBigDecimal("invbaseqty"); //累计销售出库数量
          // If either quantity is null, the row's status stays unchanged and does not keep the
          // order open. For example, 5 shipped against a minimum of 5 closes the row, and 4 leaves
          // it open.
          if (invBaseQty != null && deliverBaseQtyDown != null) {
            if (invBaseQty.compareTo(deliverBaseQtyDown) >= 0) {
              row.set("rowclosestatus", RowCloseStatusEnum.ROWCLOSE.getValue());
            } else {
              row.set("rowclosestatus", RowCloseStatusEnum.UNROWCLOSE.getValue());
              billClose = false;//整单标识为false
            }
          }

        }
        //其余行类型且控制标准为按金额控制（1）时，行关闭条件为：单据行上的累计应收款金额大于等于含税金额
        else if ("1".equals(controlCriterion)) {
          BigDecimal amountAndTax = row.getBigDecimal("amountandtax");  //含税金额
          BigDecimal arAmount = row.getBigDecimal("aramount"); //应收款金额（累计）
          if (arAmount.compareTo(amountAndTax) >= 0) {
            row.set("rowclosestatus", RowCloseStatusEnum.ROWCLOSE.getValue());
          } else {
            row.set("rowclosestatus", RowCloseStatusEnum.UNROWCLOSE.getValue());
            billClose = false;//整单标识为false
          }
        }
        //其余行保持行关闭状态不变
        else {
          String rowCloseStatus = row.getString("rowclosestatus"); //原值为未关闭时，整单标识为false
          if (RowCloseStatusEnum.UNROWCLOSE.getValue().equals(rowCloseStatus)) {
            billClose = false;
          }
        }

      }

    }
    logger.info("整单是否完全关闭:{}", billClose);
    //整单关闭
    if (billClose) {
      srcBill.set("closestatus", CloseStatusEnum.CLOSED.getValue());
      // The closer is copied from the changer field, and the date comes from TimeServiceHelper.
      srcBill.set("closer", srcBill.getDynamicObject("changer"));
      srcBill.set("closedate", TimeServiceHelper.now());
    }
    //未关闭
    else {
      srcBill.set("closestatus", CloseStatusEnum.UNCLOSED.getValue());
      srcBill.set("closer", null);
      srcBill.set("closedate", null);
    }
    // Always returns true; the outcome is carried only by the fields set on srcBill.
    return true;
  }
}
