/*
 * Validates the stair price rows of a sales price entry and, when they pass, rewrites them sorted
 * by starting quantity. getCheckStairPrice has checkStairPrices check each row on its own while
 * copying it into a SalStairEntry. It then sorts the copies and has checkStairEntryOrder check
 * that the ranges chain from 0 without gaps. It returns 0, -1 for no rows, or an error code, and
 * getDetailMsg turns that code into a localized message.
 */
package kd.scmc.pms.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;

/**
 * 销售阶梯价格校验类
 */
public class SalesStairPriceHelper {

  /**
   * Each error code matches one case in getDetailMsg, so a new code needs a case there or its
   * message comes back empty.
   */
  private static final int ERRORCODE_1 = 100;
  private static final int ERRORCODE_2 = 200;
  private static final int ERRORCODE_3 = 300;
  private static final int ERRORCODE_4 = 400;
  private static final int ERRORCODE_5 = 500;
  private static final int ERRORCODE_6 = 600;
  private static final int ERRORCODE_7 = 700;
  private static final int ERRORCODE_8 = 800;

  /**
   * 校验阶梯价格分录，校验通过时按阶梯数量(从)排序后回写分录
   *
   * @return 0 表示校验通过，-1 表示无分录，其余为错误码
   */
  public static int getCheckStairPrice(BigDecimal minPrice, BigDecimal maxPrice, DynamicObjectCollection salStairPrices) {
    // A null or empty collection returns -1 and leaves the rows untouched.
    if (salStairPrices != null && salStairPrices.size() >= 1) {
      List<SalStairEntry> list = new ArrayList<>(8);
      // 校验阶梯信息的合法性
      int errorCode = checkStairPrices(list, salStairPrices, minPrice, maxPrice);
      // 校验阶梯信息的关联性
      if (errorCode == 0) {
        // Sorting runs only after every row passed its own checks. For example, rows 10–20, 0–10
        // and 20–0 sort to 0–10, 10–20, 20–0, which then passes the order check.
        list = list.stream().sorted(Comparator.comparing(SalStairEntry::getStairqtystart)).collect(Collectors.toList());
        errorCode = checkStairEntryOrder(list);
      }
      // 按排序结果回写阶梯数据
      if (errorCode == 0) {
        // The write-back is by position: row i gets the i-th sorted range and price, while its
        // other fields stay in place. The list has one entry per row here, because
        // checkStairPrices adds one for each row before it returns 0.
        for (int i = 0; i < salStairPrices.size(); i++) {
          salStairPrices.get(i).set("stairqtystart", list.get(i).getStairqtystart());
          salStairPrices.get(i).set("stairqtyend", list.get(i).getStairqtyend());
          salStairPrices.get(i).set("stairprice", list.get(i).getStairprice());
        }
      }
      return errorCode;
    } else {
      return -1;
    }
  }

  /**
   * Stops at the first failing row and returns its code, so list is complete only when 0 is
   * returned.
   */
  private static int checkStairPrices(List<SalStairEntry> list, DynamicObjectCollection salStairPrices, BigDecimal minPrice, BigDecimal maxPrice) {
    int seq = 1;
    int index = -1;
    for (DynamicObject salStairPrice : salStairPrices) {
      index++;
      SalStairEntry salStairEntry = new SalStairEntry();
      salStairEntry.setSeq(seq);
      BigDecimal stairPrice = salStairPrice.getBigDecimal("stairprice");
      // 阶梯价格不能为空且必须大于0
      if (stairPrice == null || stairPrice.compareTo(BigDecimal.ZERO) <= 0) {
        return ERRORCODE_1;
      }
      // 阶梯价格不能小于最低限价
      else if (minPrice.compareTo(BigDecimal.ZERO) != 0 && stairPrice.compareTo(minPrice) < 0) {
        return ERRORCODE_2;
      }
      // 阶梯价格不能大于最高限价
      else if (maxPrice.compareTo(BigDecimal.ZERO) != 0 && stairPrice.compareTo(maxPrice) > 0) {
        return ERRORCODE_3;
      }
      BigDecimal stairQtyStart = salStairPrice.getBigDecimal("stairqtystart");//阶梯数量(从)
      BigDecimal stairQtyEnd = salStairPrice.getBigDecimal("stairqtyend");//阶梯数量(至)
      //同一行阶梯数量(从)必须小于阶梯数量(至)
      if (stairQtyEnd.compareTo(BigDecimal.ZERO) > 0 && stairQtyStart.compareTo(stairQtyEnd) >= 0) {
        return ERRORCODE_4;
      }
      // 截止行的阶梯数量(从)不能为9999999999999
      if ((salStairPrices.size() - 1 == index) && new BigDecimal("9999999999999").compareTo(stairQtyStart) == 0) {
        return ERRORCODE_8;
      }
      salStairEntry.setStairqtystart(stairQtyStart);
      salStairEntry.setStairqtyend(stairQtyEnd);
      salStairEntry.setStairprice(stairPrice);
      list.add(salStairEntry);
      seq++;
    }
    return 0;
  }

  /**
   * Expects a non-empty list sorted by start. The loop never checks the last row's end, so only
   * that row may keep an end of 0. For example, 0–10 followed by 12–20 gives 700.
   */
  private static int checkStairEntryOrder(List<SalStairEntry> list) {
    // 起始行阶梯数量(从)必须为0
    if (list.get(0).getStairqtystart().compareTo(BigDecimal.ZERO) != 0) {
      return ERRORCODE_5;
    }
    for (int i = 0; i < list.size() - 1; i++) {
      SalStairEntry stairRow = list.get(i);
      SalStairEntry stairNextRow = list.get(i + 1);
      if (stairRow.getStairqtyend().compareTo(BigDecimal.ZERO) == 0) {
        return ERRORCODE_6;
      }
      if (stairRow.getStairqtyend().compareTo(stairNextRow.getStairqtystart()) != 0) {
        return ERRORCODE_7;
      }
    }
    return 0;
  }

  public static String getDetailMsg(int errorCode) {
    String msgDetail = "";
    // Codes without a case, including 0, return an empty message.
    switch (errorCode) {
      case -1:
        msgDetail = ResManager.loadKDString("阶梯价格分录需要至少有1行数据。", "SalesPriceSubmitValidator_20", "scmc-sm-opplugin");
        break;
      case ERRORCODE_1:
        msgDetail = ResManager.loadKDString("阶梯价格必须大于0。", "SalesPriceSubmitValidator_13", "scmc-sm-opplugin");
        break;
      case ERRORCODE_2:
        msgDetail = ResManager.loadKDString("阶梯价格不能小于最低限价。", "SalesPriceSubmitValidator_14", "scmc-sm-opplugin");
        break;
      case ERRORCODE_3:
        msgDetail = ResManager.loadKDString("阶梯价格不能大于最高限价。", "SalesPriceSubmitValidator_15", "scmc-sm-opplugin");
        break;
      case ERRORCODE_4:
        msgDetail = ResManager.loadKDString("阶梯价格同一行阶梯数量(从)必须小于阶梯数量(至)。", "SalesPriceSubmitValidator_16", "scmc-sm-opplugin");
        break;
      case ERRORCODE_5:
        msgDetail = ResManager.loadKDString("阶梯价格起始行阶梯数量(从)必须为0。", "SalesPriceSubmitValidator_17", "scmc-sm-opplugin");
        break;
      case ERRORCODE_6:
        msgDetail = ResManager.loadKDString("阶梯价格截止行之外的行，必须录入“阶梯数量(至)”。", "SalesPriceSubmitValidator_18", "scmc-sm-opplugin");
        break;
      case ERRORCODE_7:
        msgDetail = ResManager.loadKDString("阶梯价格行的阶梯数量(从)必须等于上一行的阶梯数量(至)。", "SalesPriceSubmitValidator_19", "scmc-sm-opplugin");
        break;
      case ERRORCODE_8:
        msgDetail = ResManager.loadKDString("阶梯价格截止行的“阶梯数量(从)”不能为9999999999999。",
                "SalesPriceSubmitValidator_23", "scmc-sm-opplugin");
        break;
    }

    return msgDetail;
  }

}
