/*
 * Connects the sales order receipt plan to the shared amount-plan services. Each recalculation
 * method looks up a CommonContext by entity name, taken from the bill's data entity type or the
 * view's entity id, then hands it with the bill or view to AmountPlanHelper. getRecAmountValidator
 * returns an AmountPlanValidator set up with the "sm_salorder" field mapping. The remaining
 * methods work directly on the "recplanentry" rows: one rounds advance amounts to the settlement
 * currency precision, and the others set r_unremainamount to the advance amount minus the remain
 * amount.
 */
package kd.scmc.sm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.form.IFormView;
import kd.mpscmm.msbd.business.helper.AmountPlanContextHelper;
import kd.mpscmm.msbd.business.helper.AmountPlanHelper;
import kd.mpscmm.msbd.common.context.CommonContext;
import kd.mpscmm.msbd.opplugin.AmountPlanValidator;
import kd.sdk.annotation.SdkDeprecated;

public class SalOrderRecPlanHelper {
   public final static String APP_ID = "appid";
   public final static String ORGVIEWTYPE = "viewtype";
   public final static String ENTRY_ID = "entrynum";
   public final static String TOTALALLAMOUNT = "totalallamount";
   public final static String BIZTIME = "biztime";
   public final static String AMOUNTCONDITION = "amountcondition";
   public final static String ISPAYRATE = "ispayrate";
   public final static String SETTLECURRENCY = "settlecurrency";
   public final static String ENTRY_ITEMNAME = "itemname";
   public final static String ENTRY_AMOUNT = "amount";
   public final static String ENTRY_RATE = "rate";
   public final static String ENTRY_ISPREPAY = "isprepay";
   public final static String ENTRY_AMOUNTDATE = "amountdate";
   public final static String CHANGETYPE = "changetype";
   public final static String PLANTYPE = "plantype";
   public final static String CONTROL_SEND = "controlsend";
   public final static String PREPAYCTRLSTRATEGY = "prepayctrlstrategy";
   public final static String SALES = "sales";

   /**
    * 根据单据重新计算收款金额
    * @param bill
    */
   public static void reCalcuRecPlanAmountByBill(DynamicObject bill) {
      // A null bill does nothing.
      if(bill != null) {
         // The context follows the bill's own entity name, so the same call serves any entity that
         // has a registered amount plan context.
         CommonContext context = AmountPlanContextHelper.getContext(bill.getDataEntityType().getName());
         AmountPlanHelper.calAmountPlanForDynamicObject(context, bill);
      }
   }

   /**
    * 根据界面重新计算收款金额
    * @param view
    */
   public static void reCalcuRecPlanAmount(IFormView view) {
      if(view != null) {
         CommonContext context = AmountPlanContextHelper.getContext(view.getEntityId());
         AmountPlanHelper.calAmountPlanForView(context, view);
      }
   }

   /**
    * The view overload runs the model's clearNoDataRow before applying the amount condition; the
    * DynamicObject overload below has no such step.
    */
   public static void reCalcuRecPlanAmountByContion(IFormView view) {
      if(view != null) {
         view.getModel().clearNoDataRow();
         CommonContext context = AmountPlanContextHelper.getContext(view.getEntityId());
         AmountPlanHelper.changeAmountConditionForView(context, view);
      }
   }

   /**
    * Applies an amount condition change to a bill, unlike reCalcuRecPlanAmountByBill, which
    * recalculates plan amounts.
    */
   public static void reCalcuRecPlanAmountByContion(DynamicObject bill) {
      if(bill != null) {
         CommonContext context = AmountPlanContextHelper.getContext(bill.getDataEntityType().getName());
         AmountPlanHelper.changeAmountConditionForDynamicObject(context, bill);
      }
   }

   public static AbstractValidator getRecAmountValidator() {
      // A new validator is built on each call, always with the sales order mapping whatever entity
      // the caller checks.
      AbstractValidator amountPlanValidator = new AmountPlanValidator();
      Map<String, Object> paraMap = getParaMap();
      amountPlanValidator.setValidation(paraMap);
      return amountPlanValidator;
   }

   @SdkDeprecated
   public static void reCalcuRecAmountByCurrency(IDataModel model) {
      int rowCount = model.getEntryRowCount("recplanentry");
      // Fallback scale used when settlecurrency is empty.
      int precision = 10;
      // Row updates run in init mode. endInit must follow the loop. A null r_recadvanceamount
      // counts as zero.
      model.beginInit();

      for(int i = 0; i < rowCount; ++i) {
         BigDecimal advanceAmount = model.getValue("r_recadvanceamount", i) == null?BigDecimal.ZERO:(BigDecimal)model.getValue("r_recadvanceamount", i);
         DynamicObject currency = (DynamicObject)model.getValue("settlecurrency");
         if(currency != null) {
            // For example, amtprecision 2 turns 12.345 into 12.35 with HALF_UP.
            precision = currency.getInt("amtprecision");
         }

         advanceAmount = advanceAmount.setScale(precision, RoundingMode.HALF_UP);
         model.setValue("r_recadvanceamount", advanceAmount, i);
      }

      model.endInit();
   }

   /**
    * 计算收款金额待填值
    * @param model
    */
   @SdkDeprecated
   public static void changeUnRemainAmount(IDataModel model) {
      // Sets values outside init mode, unlike reCalcuRecAmountByCurrency.
      int entryRowCount = model.getEntryRowCount("recplanentry");

      for(int i = 0; i < entryRowCount; ++i) {
         BigDecimal recAmount = model.getValue("r_recadvanceamount", i) == null?BigDecimal.ZERO:(BigDecimal)model.getValue("r_recadvanceamount", i);
         BigDecimal needRemainAmount = model.getValue("r_remainamount", i) == null?BigDecimal.ZERO:(BigDecimal)model.getValue("r_remainamount", i);
         // Nulls count as zero, for example advance 100 and remain 30 give 70; the result is
         // negative when the remain amount is larger.
         model.setValue("r_unremainamount", recAmount.subtract(needRemainAmount), i);
      }

   }

   /**
    * 计算收款金额待填值
    * @param bill
    */
   public static void changeUnRemainAmount(DynamicObject bill) {
      // The bill must be non-null, since there is no guard here.
      DynamicObjectCollection recplanEntrys = bill.getDynamicObjectCollection("recplanentry");

      for(DynamicObject recplanEntry : recplanEntrys) {
         BigDecimal recAmount = recplanEntry.getBigDecimal("r_recadvanceamount") == null?BigDecimal.ZERO:recplanEntry.getBigDecimal("r_recadvanceamount");
         BigDecimal needRemainAmount = recplanEntry.getBigDecimal("r_remainamount") == null?BigDecimal.ZERO:recplanEntry.getBigDecimal("r_remainamount");
         recplanEntry.set("r_unremainamount", recAmount.subtract(needRemainAmount));
      }

   }

   /**
    * 获取销售订单收款计划字段映射
    * @return
    */
   public static Map getParaMap() {
      // Returned as a raw Map; it holds the amount plan field mapping registered for sm_salorder.
      Map<String, String> paraMap = AmountPlanContextHelper.getFieldMapping("sm_salorder");
      return paraMap;
   }
}
