/*
 * Recalculates a bill's row amounts, taxes, local-currency values, unit prices and discounts after
 * one field is edited, and keeps the header totals in step. Several public entry points pick rows
 * (by index or all of billentry) and hand each one to calculationAmount,
 * calculationAmountByTaxAmount or calPriceAndDiscountamount; backCalculationTaxRate repeats the
 * same arithmetic inline. All of them read the bill's istax flag, exchange rate and exchange type,
 * the two currency precisions, and the row's tax rate and discount fields. Header totals are
 * usually moved by the difference between the new row value and the value still stored on the row,
 * so each total adjustment has to happen before the row is overwritten. Where an IDataModel is
 * passed, some header totals go through model.setValue; otherwise they are set straight on the
 * bill.
 */
package kd.scmc.sm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.scmc.sm.enums.DiscountTypeEnum;

/**
 * 逆运算 Helper
 *
 */
public class BackCalculationHelper {

	/**
	 * Runs calculationAmount on each listed row. propName names the field just edited and decides
	 * which value the row is rebuilt from. Each index must be a position in billentry. Header
	 * totals are adjusted row by row inside calculationAmount, not summed here.
	 */
	public static void backCalculation(DynamicObject bill,int[] rowIndexs,String propName,IDataModel model) {
		if(bill==null){
			return;
		}
		DynamicObjectCollection entries=bill.getDynamicObjectCollection("billentry");
		// 逆运算
		DynamicObject entry;
		for (int rowindex : rowIndexs) {
			entry=entries.get(rowindex);
			//重算单行
			calculationAmount(bill, entry,propName,model);
		}
	}
	
	
	/**
	 * Rebuilds the listed rows after a tax amount edit, through calculationAmountByTaxAmount. It
	 * takes no model, so header changes are written onto the bill only.
	 */
	public static void backCalculationByTaxAmount(DynamicObject bill,int[] rowIndexs) {
		DynamicObjectCollection entries=bill.getDynamicObjectCollection("billentry");
		// 逆运算
		for (int rowindex : rowIndexs) {
			DynamicObject entry=entries.get(rowindex);
			//重算单行
			calculationAmountByTaxAmount(bill, entry);
		}
	}
	
	/**
	 * 逆运算，含税标记为true时,修改含税金额时反算
	 * @param bill
	 * @param propName
	 * @param model
	 */
	public static void backCalculsettlecurrencyIstax(DynamicObject bill,String propName,IDataModel model) {
		if(bill==null){
			return;
		}
		// Every row is recomputed, then totalallamount is replaced by the plain sum of the rows'
		// amountandtax, so this total equals the row sum whatever it held before. For example,
		// rows of 113.00 and 56.50 give 169.50.
		BigDecimal totalAllAmount=BigDecimal.ZERO;
		DynamicObjectCollection entries=bill.getDynamicObjectCollection("billentry");
		DynamicObject entry;
		for (int i=0 ;i<entries.size();i++) {
			entry=entries.get(i);
			calculationAmount(bill,entry,propName,model);
			BigDecimal amountAndTax =entry.getBigDecimal("amountandtax");
			totalAllAmount=totalAllAmount.add(amountAndTax);
		}
		// With a model the total is set through it, otherwise directly on the bill object.
		if(model!=null) {
			model.setValue("totalallamount", totalAllAmount);
		}else {
			bill.set("totalallamount", totalAllAmount);
		}
	}
	
	/**
	 * 逆运算，含税标记为false时，更新totalamount
	 * @param bill
	 * @param propName
	 * @param model
	 */
	public static void backCalculsettlecurrency(DynamicObject bill,String propName,IDataModel model){
		if(bill==null){
			return;
		}
		// Same pattern as the gross version, but the net amounts are summed and totalamount is
		// replaced.
		BigDecimal totalAmount=BigDecimal.ZERO;
		DynamicObjectCollection entries=bill.getDynamicObjectCollection("billentry");
		DynamicObject entry;
		for (int i=0 ;i<entries.size();i++) {
			entry=entries.get(i);
			calculationAmount(bill,entry,propName,model);
			BigDecimal amount =entry.getBigDecimal("amount");
			totalAmount=totalAmount.add(amount);
		}
		if(model!=null) {
			model.setValue("totalamount", totalAmount);
		}else {
			bill.set("totalamount", totalAmount);
		}
	}

	/**
	 * 反算
	 * 
	 * @param bill
	 * @param entry
	 */
	private static void calculationAmount(DynamicObject bill, DynamicObject entry ,String propName,IDataModel model) {
		// With istax true and propName amountandtax, the gross amount is kept and tax and net are
		// extracted from it. With propName amount, the net amount is kept and tax and gross are
		// added on. In any other case the locals keep their zero start, so the row's amounts,
		// prices and discount amount are written as zero and discountrate is written back
		// unchanged.
		if (bill == null||entry==null) {
			return;
		}
		Boolean istax = (Boolean) bill.get("istax");
		BigDecimal taxRate = entry.getBigDecimal("taxrate");

		// 税率
		taxRate = taxRate.divide(new BigDecimal(100), 10, RoundingMode.HALF_UP);

		// 精度
		int precision = getPrecision(bill);
		// 本位币
		int currencyPrecision = getCurrencyPrecision(bill);
		// 全税总额变化部分
		BigDecimal totalBalance=BigDecimal.ZERO;
		// 含税总额
		BigDecimal amountAndTax = BigDecimal.ZERO;
		// 含税总额（本币）
		BigDecimal curAmountAndTax = BigDecimal.ZERO;
		// 税额
		BigDecimal taxAmount = BigDecimal.ZERO;
		// 税额(本币)
		BigDecimal curTaxAmount = BigDecimal.ZERO;
		// 不含税金额
		BigDecimal amount = BigDecimal.ZERO;
		// 不含税金额(本币)
		BigDecimal curamount = BigDecimal.ZERO;
		// 含税单价
		BigDecimal priceAndTax = BigDecimal.ZERO;
		// 无税单价
		BigDecimal price = BigDecimal.ZERO;
		//优惠金额
		BigDecimal discountamount=BigDecimal.ZERO;
		//优惠额/优惠率
		BigDecimal discountrate=entry.getBigDecimal("discountrate");
		
		// 汇率
		BigDecimal exChangeRate = bill.getBigDecimal("exchangerate");
		//汇率类型
		String exchangeType = bill.getString("exchangetype");
		if (istax!=null&&istax&&"amountandtax".equals(propName)) {
			// 计算含税总额
			amountAndTax = entry.getBigDecimal("amountandtax");
			//去本币
			amountAndTax =amountAndTax.setScale(precision, RoundingMode.HALF_UP);
			// Gross is rounded to settlement precision first, then converted with
			// AmountCalcHelper.getCurAmountByRate using the bill's rate and exchange type at the
			// local-currency precision.
			curAmountAndTax =AmountCalcHelper.getCurAmountByRate(amountAndTax, exChangeRate, currencyPrecision, exchangeType);

			// 计算得到税额
			taxAmount = amountAndTax.divide(BigDecimal.ONE.add(taxRate), 10, RoundingMode.HALF_UP).multiply(taxRate);
			// Tax is extracted as gross / (1 + rate) × rate. For example, 113.00 at 0.13 gives
			// 100.0000000000 × 0.13 = 13.00, and net becomes 113.00 − 13.00 = 100.00.
			taxAmount = taxAmount.setScale(precision, RoundingMode.HALF_UP);
			curTaxAmount =AmountCalcHelper.getCurAmountByRate(taxAmount, exChangeRate, currencyPrecision, exchangeType);

			// 计算无税金额
			amount = amountAndTax.subtract(taxAmount);
			amount = amount.setScale(precision, RoundingMode.HALF_UP);
			// Local net is taken as local gross minus local tax rather than converted on its own,
			// so the three local figures add up exactly.
			curamount =curAmountAndTax.subtract(curTaxAmount);
			curamount=curamount.setScale(currencyPrecision, RoundingMode.HALF_UP);
			
			// 计算无税单价,折扣金额，折扣率
			Map<String, BigDecimal> result = calPriceAndDiscountamount(bill, entry,Boolean.FALSE);
			// The map is never null here because bill and entry were checked above. The prices are
			// rebuilt from the row's stored gross, which in this branch is the edited value.
			if(result!=null){
				priceAndTax=result.get("priceandtax");
				price=result.get("price");
				discountamount=result.get("discountamount");
				discountrate=result.get("discountrate");
			}
			// 全税额金额变化
			changeTotalAmount(bill, entry, taxAmount, "taxamount", "totaltaxamount");
			changeTotalAmount(bill, entry, amount, "amount", "totalamount");
			changeTotalAmount(bill, entry, curamount, "curamount", "curtotalamount");
			changeTotalAmount(bill, entry, curAmountAndTax, "curamountandtax", "curtotalallamount");
		} else if ("amount".equals(propName)) {
			// 计算无税金额
			amount = entry.getBigDecimal("amount");
			amount =amount.setScale(precision, RoundingMode.HALF_UP);
			// Net is the edited input. It is rounded and converted, then tax is net × rate: 100.00
			// at 0.13 gives tax 13.00 and gross 113.00.
			curamount = AmountCalcHelper.getCurAmountByRate(amount, exChangeRate, currencyPrecision, exchangeType);
			// 计算税额
			taxAmount = amount.multiply(taxRate);
			taxAmount = taxAmount.setScale(precision, RoundingMode.HALF_UP);
			curTaxAmount = AmountCalcHelper.getCurAmountByRate(taxAmount, exChangeRate, currencyPrecision, exchangeType);
			// 计算含税金额
			amountAndTax = amount.add(taxAmount);
			amountAndTax=amountAndTax.setScale(precision, RoundingMode.HALF_UP);
			// Local gross is local net plus local tax, mirroring the foreign-side relation.
			curAmountAndTax = curamount.add(curTaxAmount);
			curAmountAndTax=curAmountAndTax.setScale(currencyPrecision, RoundingMode.HALF_UP);
			// 计算无税单价,折扣金额，折扣率
			Map<String, BigDecimal> result = calPriceAndDiscountamount(bill, entry,Boolean.FALSE);
			if(result!=null){
				priceAndTax=result.get("priceandtax");
				price=result.get("price");
				discountamount=result.get("discountamount");
				discountrate=result.get("discountrate");
			}
			// 全税额金额变化
			changeTotalAmount(bill, entry, taxAmount, "taxamount", "totaltaxamount");
			// The old gross must be read before the row's amountandtax is overwritten just below;
			// reversing the two steps would make the difference zero. For example, old 100.00 and
			// new 113.00 add +13.00 to totalallamount.
			BigDecimal balance=calcTotalBalance(entry, amountAndTax, "amountandtax");
			totalBalance=totalBalance.add(balance);
			entry.set("amountandtax", amountAndTax);
			// totalallamount goes through the model when one is given, otherwise onto the bill.
			// The other header totals in this method are always written onto the bill.
			if(model!=null) {
				model.setValue("totalallamount", bill.getBigDecimal("totalallamount").add(totalBalance));
			}else {
				bill.set("totalallamount", bill.getBigDecimal("totalallamount").add(totalBalance));
			}
			changeTotalAmount(bill, entry, curamount, "curamount", "curtotalamount");
			changeTotalAmount(bill, entry, curAmountAndTax, "curamountandtax", "curtotalallamount");
			
			
		}
		// Writes all results back. This must follow every header adjustment above, because those
		// read the previous row values.
		entry.set("amountandtax", amountAndTax);
		entry.set("amount", amount);
		entry.set("curamount", curamount);
		entry.set("taxamount", taxAmount);
		entry.set("curtaxamount", curTaxAmount);
		entry.set("curamountandtax", curAmountAndTax);
		entry.set("price", price);
		entry.set("priceandtax", priceAndTax);
		entry.set("discountamount", discountamount);
		entry.set("discountrate", discountrate);
	}



	/**
	 * Overload that never rebuilds the fixed-amount discount rate (isCalDiscountRate is false).
	 */
	public static void backCalculationPrice(DynamicObject bill,int[] rowIndexs) {
		backCalculationPrice(bill,rowIndexs,Boolean.FALSE);
	}

	/**
	 * 根据含税单价，计算金额，不含税单价,优惠金额，优惠率
	 * @param bill
	 * @param rowIndexs
	 */
	public static void backCalculationPrice(DynamicObject bill,int[] rowIndexs,Boolean isCalDiscountRate) {
		// Recomputes prices and discount for each listed row from its stored amounts. The amounts
		// themselves and the header totals are left unchanged.
		if(bill==null){
			return;
		}
		for (int rowindex : rowIndexs) {
			// 计算无税单价,优惠金额，优惠率
			DynamicObjectCollection entries=bill.getDynamicObjectCollection("billentry");
			DynamicObject entry=entries.get(rowindex);
			// With isCalDiscountRate true and a FIXEDDIS row, the stored discountamount is treated
			// as given and discountrate is derived from it.
			Map<String, BigDecimal> result = calPriceAndDiscountamount(bill, entry,isCalDiscountRate);
			if(result!=null){
				BigDecimal priceAndTax=result.get("priceandtax");
				BigDecimal price=result.get("price");
				BigDecimal discountamount=result.get("discountamount");
				BigDecimal discountrate=result.get("discountrate");
				entry.set("priceandtax", priceAndTax);
				entry.set("price", price);
				entry.set("discountamount", discountamount);
				entry.set("discountrate", discountrate);
			}
		}
	}

	/**
	 * 根据税率计算增税部分金额，修改全税总额字段
	 * @param bill
	 * @param rowIndexs
	 * @param model 
	 */
	public static void backCalculationTaxRate(DynamicObject bill,int[] rowIndexs, IDataModel model) {
		// Reapplies a changed tax rate on each listed row. Gross-priced bills keep amountandtax
		// and re-extract tax and net; net-priced bills keep amount, add tax on top, and then
		// refresh the gross price and the discount amount.
		if(bill==null){
			return;
		}
		//金额是否含税
		Boolean istax = (Boolean) bill.get("istax");
        for (int rowindex : rowIndexs) {
			//全税总额变化部分
			BigDecimal totalBalance=BigDecimal.ZERO;
			DynamicObjectCollection entries=bill.getDynamicObjectCollection("billentry");
			DynamicObject entry=entries.get(rowindex);
			
			// 税率
			BigDecimal taxRate = entry.getBigDecimal("taxrate");
			taxRate = taxRate.divide(new BigDecimal(100), 10, RoundingMode.HALF_UP);

			// 精度
			int precision = getPrecision(bill);
			// 本位币
			int currencyPrecision = getCurrencyPrecision(bill);
			// 汇率类型
			String exchangeType = bill.getString("exchangetype");
			
			//税额(本币)
			BigDecimal curTaxAmount=BigDecimal.ZERO;
			// Gross-priced branch: amountandtax and curamountandtax stay as stored, and only tax,
			// net and price change. For example, gross 113.00 with the rate moving to 6 gives tax
			// 6.40 and net 106.60.
			if(istax) {
				// 汇率
				BigDecimal exChangeRate = bill.getBigDecimal("exchangerate");
				//含税总额(本币)
				BigDecimal curAmountAndTax=entry.getBigDecimal("curamountandtax");
				//含税总额
				BigDecimal amountAndTax=entry.getBigDecimal("amountandtax");
				//含税单价
				BigDecimal priceAndTax=entry.getBigDecimal("priceandtax");
				
				// 计算得到税额
				BigDecimal taxAmount = amountAndTax.divide(BigDecimal.ONE.add(taxRate), 10, RoundingMode.HALF_UP).multiply(taxRate);
				taxAmount = taxAmount.setScale(precision, RoundingMode.HALF_UP);
				curTaxAmount =AmountCalcHelper.getCurAmountByRate(taxAmount, exChangeRate, currencyPrecision, exchangeType);

				// 计算无税金额
				BigDecimal amount = amountAndTax.subtract(taxAmount);
				amount = amount.setScale(precision, RoundingMode.HALF_UP);
				// Local net is the stored local gross minus the new local tax, which keeps the
				// three local figures consistent.
				BigDecimal curamount =curAmountAndTax.subtract(curTaxAmount);
				curamount=curamount.setScale(currencyPrecision, RoundingMode.HALF_UP);
				
				//无税单价
				BigDecimal price = priceAndTax.divide(BigDecimal.ONE.add(taxRate), 10, RoundingMode.HALF_UP);
				// 全税额金额变化
				changeTotalAmount(bill, entry, taxAmount, "taxamount", "totaltaxamount");
				// Totals are shifted by the new value minus the stored row value before the row is
				// overwritten below. The net unit price is price and tax / (1 + rate), kept at ten
				// decimals rather than amount precision.
				changeTotalAmount(bill, entry, amount, "amount", "totalamount");
				changeTotalAmount(bill, entry, curamount, "curamount", "curtotalamount");
				//详情变化
				entry.set("taxamount", taxAmount);
				entry.set("curtaxamount", curTaxAmount);
				entry.set("amount", amount);
				entry.set("curamount", curamount);
				entry.set("price", price);
				

			}else {
				//无税金额
				BigDecimal amount=entry.getBigDecimal("amount");
				//无税单价
				BigDecimal price=entry.getBigDecimal("price");
				//无税本币金额
				BigDecimal curamount=entry.getBigDecimal("curamount");
				
				// 汇率
				BigDecimal exChangeRate = bill.getBigDecimal("exchangerate");
				//优惠类型
				String discountType = entry.getString("discounttype");
				//优惠额/优惠率
				BigDecimal discountrate = entry.getBigDecimal("discountrate");
				//计算税额
				BigDecimal taxAmount=amount.multiply(taxRate);
				// Net-priced branch: amount, price and curamount stay as stored. Tax is amount ×
				// new rate, so 100.00 at 0.06 gives 6.00 and gross 106.00.
				taxAmount=taxAmount.setScale(precision, RoundingMode.HALF_UP);
				curTaxAmount = AmountCalcHelper.getCurAmountByRate(taxAmount, exChangeRate, currencyPrecision, exchangeType);
				//计算含税金额
				BigDecimal amountAndTax = amount.add(taxAmount);
				amountAndTax=amountAndTax.setScale(precision, RoundingMode.HALF_UP);
				BigDecimal curAmountAndTax = curamount.add(curTaxAmount);
				curAmountAndTax=curAmountAndTax.setScale(currencyPrecision, RoundingMode.HALF_UP);
				//计算含税单价
				BigDecimal priceAndTax=price.multiply(BigDecimal.ONE.add(taxRate));
				//优惠额
				BigDecimal discountamount=BigDecimal.ZERO;
				//计算数量
				BigDecimal qty = entry.getBigDecimal("qty");

				// The discount amount is recomputed from the new gross unit price. DISRATE uses
				// price and tax × qty × rate/100, e.g. 10.60 × 10 × 0.1 = 10.60. UNITDIS and
				// FIXEDDIS use discountrate × qty × (1 + rate). Any other type leaves it at zero.
				if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
					BigDecimal dividedDiscountRate = discountrate.divide(new BigDecimal(100), 10, RoundingMode.HALF_UP);
					//优惠金额=优惠率*（含税单价*数量）
					discountamount=priceAndTax.multiply(qty).multiply(dividedDiscountRate);
					discountamount=discountamount.setScale(precision, RoundingMode.HALF_UP);
				}else if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType) || DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType)) {
					//计算优惠金额,优惠金额=优惠单价*数量*（1+税率）
					discountamount=discountrate.multiply(qty).multiply(BigDecimal.ONE.add(taxRate));
					discountamount=discountamount.setScale(precision, RoundingMode.HALF_UP);
				}
				
				// 全税额金额变化
				changeTotalAmount(bill, entry, taxAmount, "taxamount", "totaltaxamount");
				// The old gross is read before amountandtax is set below, so the difference lands
				// on totalallamount. This branch writes that total through the model; the other
				// totals go onto the bill.
				BigDecimal balance=calcTotalBalance(entry, amountAndTax, "amountandtax");
				totalBalance=totalBalance.add(balance);
				model.setValue("totalallamount", bill.getBigDecimal("totalallamount").add(totalBalance));
				changeTotalAmount(bill, entry, curAmountAndTax, "curamountandtax", "curtotalallamount");
				
				//详情变化
				entry.set("taxamount",taxAmount);
				entry.set("curtaxamount", curTaxAmount);
				entry.set("amountandtax", amountAndTax);
				entry.set("curamountandtax", curAmountAndTax);
				entry.set("priceandtax",priceAndTax );
				entry.set("discountamount", discountamount);
				entry.set("discountrate", discountrate);
				
			
				
			}
			
			

		}
	}

	/**
	 * 根据含税标记，逆运算金额
	 */
	public static void backCalculationWholeBillIsTax(DynamicObject bill,Boolean istax,IDataModel model){
		// The flag argument picks the edited field name, but calculationAmount still reads istax
		// from the bill. The gross-driven path therefore runs only when both are true. Header
		// totals are moved per row and are not resummed here.
		DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
		String propName="";
		if(istax){
			propName="amountandtax";
		}else{
			propName="amount";
		}
		DynamicObject entry;
		for(int i=0;i<entries.size();i++){
			entry=entries.get(i);
			calculationAmount(bill, entry, propName, model);
		}
	}
	
	/**
	 * 根据汇率字段逆运算本位币字段
	 * @param bill
	 */
	public static void backCalculationWholeBillExchangeRate(DynamicObject bill){
		// Recomputes only the local-currency figures after an exchange-rate change, using the
		// rows' stored foreign amounts. It then replaces the two local header totals with fresh
		// sums.
		if(bill==null){
			return;
		}
		Boolean istax=(Boolean) bill.get("istax");
		//本位币精度
		int currencyPrecision=getCurrencyPrecision(bill);
		DynamicObjectCollection entries=bill.getDynamicObjectCollection("billentry");
		String exchangeType=bill.getString("exchangetype");
		// A null istax takes the net-priced path.
		if(istax!=null&&istax){
			// 汇率
			BigDecimal exchangerate=bill.getBigDecimal("exchangerate");
			//本币价税合计
			BigDecimal curTotalAllAmount=BigDecimal.ZERO;
			//本币不含税合计
			BigDecimal curTotalAmount=BigDecimal.ZERO;
			DynamicObject entry;
			BigDecimal entryAmountAndTax;
			BigDecimal taxamount;
			BigDecimal curAmountAndTax;
			BigDecimal curtaxamount;
			BigDecimal curamount;
			
			
			for(int i=0;i<entries.size();i++){
				entry=entries.get(i);
				entryAmountAndTax=entry.getBigDecimal("amountandtax");
				taxamount=entry.getBigDecimal("taxamount");
				//计算本币价税合计
				curAmountAndTax =AmountCalcHelper.getCurAmountByRate(entryAmountAndTax, exchangerate, currencyPrecision, exchangeType);
				//计算本币税额
				curtaxamount = AmountCalcHelper.getCurAmountByRate(taxamount, exchangerate, currencyPrecision, exchangeType);
				//计算本币不含税金额
				curamount=curAmountAndTax.subtract(curtaxamount);
				// Gross-priced rows: local gross and local tax are converted, and local net is
				// their difference, so the row stays consistent.
				curamount=curamount.setScale(currencyPrecision, RoundingMode.HALF_UP);
				//赋值
				entry.set("curamount",curamount);
				entry.set("curtaxamount", curtaxamount);
				entry.set("curamountandtax", curAmountAndTax);
				//合计
				curTotalAllAmount=curTotalAllAmount.add(curAmountAndTax);
				curTotalAmount=curTotalAmount.add(curamount);
			}
			// These header totals are set on the bill directly, not through a model.
			bill.set("curtotalallamount", curTotalAllAmount);
			bill.set("curtotalamount", curTotalAmount);
		}else{
			// 汇率
			BigDecimal exchangerate=bill.getBigDecimal("exchangerate");
			//本币价税合计
			BigDecimal curTotalAllAmount=BigDecimal.ZERO;
			//本币不含税合计
			BigDecimal curTotalAmount=BigDecimal.ZERO;
			DynamicObject entry;
			BigDecimal entryAmount;
			BigDecimal entryTaxAmount;
			BigDecimal curAmountAndTax;
			BigDecimal curtaxamount;
			BigDecimal curamount;
			
			
			for(int i=0;i<entries.size();i++){
				entry=entries.get(i);
				entryAmount=entry.getBigDecimal("amount");
				entryTaxAmount=entry.getBigDecimal("taxamount");
				//计算本币不含税金额
				curamount =AmountCalcHelper.getCurAmountByRate(entryAmount, exchangerate, currencyPrecision, exchangeType);
				//计算本币税额
				curtaxamount = AmountCalcHelper.getCurAmountByRate(entryTaxAmount, exchangerate, currencyPrecision, exchangeType);
				//计算本币价税合计
				curAmountAndTax=curamount.add(curtaxamount);
				// Net-priced rows: local net and local tax are converted, and local gross is their
				// sum.
				curAmountAndTax=curAmountAndTax.setScale(currencyPrecision, RoundingMode.HALF_UP);
				//赋值
				entry.set("curamount",curamount);
				entry.set("curtaxamount", curtaxamount);
				entry.set("curamountandtax", curAmountAndTax);
				//合计
				curTotalAllAmount=curTotalAllAmount.add(curAmountAndTax);
				curTotalAmount=curTotalAmount.add(curamount);
			}
			bill.set("curtotalallamount", curTotalAllAmount);
			bill.set("curtotalamount", curTotalAmount);
		}
	}
	

	/**
	 * 变化单据全税金额
	 * 
	 * @param bill
	 * @param entryInfo
	 * @param amount
	 * @param entryAmountField
	 * @param headAmountField
	 */
	private static void changeTotalAmount(DynamicObject bill, DynamicObject entryInfo, BigDecimal amount,
			String entryAmountField, String headAmountField) {
		// Adds the difference between the new value and the value still stored on the row to the
		// header field. For example, header totaltaxamount 50.00, row taxamount 10.00 and new
		// value 13.00 give 53.00. Calling it after the row is updated would add nothing.
		if (bill == null || entryInfo == null || amount == null) {
			return;
		}
		BigDecimal balance = amount.subtract(entryInfo.getBigDecimal(entryAmountField));
		bill.set(headAmountField, bill.getBigDecimal(headAmountField).add(balance));
	}
	
	/**
	 * 计算总额
	 * @param entryInfo
	 * @param amount
	 * @param entryAmountField
	 * @return
	 */
	private static BigDecimal calcTotalBalance(DynamicObject entryInfo, BigDecimal amount,String entryAmountField) {
		// Computes the same difference as changeTotalAmount but returns it instead of applying it,
		// so the caller can route it through the model.
		if (entryInfo == null || amount == null) {
			return BigDecimal.ZERO;
		}
		BigDecimal balance = amount.subtract(entryInfo.getBigDecimal(entryAmountField));
		return balance;
	}

	/**
	 * Returns the settlecurrency amount precision: 10 when the bill has no settlecurrency, and 0
	 * for a null bill.
	 */
	private static int getPrecision(DynamicObject bill) {
		if (bill == null) {
			return 0;
		}
		int precision = 10;
		// 结算币别
		DynamicObject currency = bill.getDynamicObject("settlecurrency");
		if (currency != null) {
			precision = currency.getInt("amtprecision");
		}
		return precision;
	}
	
	/**
	 * 获取本位币精度
	 * 
	 * @param bill
	 * @return
	 */
	private static int getCurrencyPrecision(DynamicObject bill) {
		// Returns the currency amount precision, with the same fallbacks: 10 when currency is
		// missing, and 0 for a null bill.
		if (bill == null) {
			return 0;
		}
		// 本位币
		DynamicObject currencyObj = bill.getDynamicObject("currency");
		int currencyPrecision = 10;
		if (currencyObj != null) {
			currencyPrecision = currencyObj.getInt("amtprecision");
		}
		return currencyPrecision;
	}

	
	/**
	 * 根据含税金额/无税金额和折扣金额计算无税单价，含税单价,优惠金额，优惠率
	 * @param bill
	 * @param entry
	 * @return priceAndTax 含税单价
	 * @return price       无税单价
	 * @return discountamount  优惠金额
	 * @return discountrate    优惠率/优惠额
	 */
	private static Map<String, BigDecimal> calPriceAndDiscountamount(DynamicObject bill, DynamicObject entry,Boolean isCalDiscountRate) {
		// Returns null only for a null bill or entry; otherwise it always returns a map with all
		// four keys.
		if (bill == null || entry == null) {
			return null;
		}
		// 含税单价
		BigDecimal priceAndTax = BigDecimal.ZERO;
		//优惠额
		BigDecimal discountamount=BigDecimal.ZERO;
		// 无税单价
		BigDecimal price = BigDecimal.ZERO;
		Boolean istax = (Boolean) bill.get("istax");
		
		//优惠类型
		String discountType = entry.getString("discounttype");
		//优惠额/优惠率
		BigDecimal discountrate = entry.getBigDecimal("discountrate");
		// For a FIXEDDIS row whose rate is being rebuilt, the stored discountamount is the input
		// and the rate is derived from it further down.
		if(DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType)&&isCalDiscountRate){
			//优惠率
			discountrate=BigDecimal.ZERO;
			//优惠金额
			discountamount=entry.getBigDecimal("discountamount");
		} 
		
		Boolean isPresent = entry.getBoolean("ispresent");
		// A present row starts from its stored prices. In DISRATE cases the stored price is kept
		// and only the discount amount is redone; in the other cases the prices are recomputed
		// from the amounts.
		if(isPresent) {
			//含税单价
			priceAndTax = entry.getBigDecimal("priceandtax");
			//无税单价
			price = entry.getBigDecimal("price");
			
		}

		//计算数量
		BigDecimal qty = entry.getBigDecimal("qty");
		// With qty zero or negative, prices stay at zero (or at the stored values for present
		// rows), and division by qty is avoided.
		if (qty.compareTo(BigDecimal.ZERO) > 0) {// 数量大于0时才计算单价
			//税率
			BigDecimal taxRate=entry.getBigDecimal("taxrate");
			taxRate=taxRate.divide(new BigDecimal(100), 10, RoundingMode.HALF_UP);
			//精度
			int precision = getPrecision(bill);
		
			// Gross-priced rows rebuild unit prices from the rounded gross. For UNITDIS,
			// discountrate is a per-unit amount added back: gross 90.00 over qty 10 plus 1 gives
			// 10, and discount 10.00. For FIXEDDIS with a rate rebuild, a discount of 10.00 over
			// 10 gives rate 1 and price (90 + 10) / 10 = 10.
			if (istax) {// 含税
				BigDecimal amountAndTax = entry.getBigDecimal("amountandtax");
				//精度
				amountAndTax = amountAndTax.setScale(precision, RoundingMode.HALF_UP);
				
				// DISRATE example: gross 90.00, qty 10, rate 10 gives 90 / 10 = 9, divided by 0.9
				// is a price and tax of 10. The discount is 10 × 10 × 0.1 = 10.00 and the net
				// price is 10 / 1.13 = 8.8495575221. A rate of 100 makes the divisor zero.
				if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
					//百分比折扣率
					BigDecimal dividedDiscountRate = discountrate.divide(new BigDecimal(100), 10, RoundingMode.HALF_UP);
					//含税单价
					if(!isPresent) {
					priceAndTax = amountAndTax.divide(qty,10, RoundingMode.HALF_UP).divide(BigDecimal.ONE.subtract(dividedDiscountRate), 10, RoundingMode.HALF_UP);
					}else {
						priceAndTax = priceAndTax.setScale(10, RoundingMode.HALF_UP);
					}
					//优惠金额
					discountamount=priceAndTax.multiply(qty).multiply(dividedDiscountRate);
					//精度
					discountamount=discountamount.setScale(precision, RoundingMode.HALF_UP);
				
					
				} else if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)
						|| (DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType)&&!isCalDiscountRate)) {// 单价折扣，或不重算优惠率的固额折扣
					//含税单价
					priceAndTax = amountAndTax.divide(qty, 10, RoundingMode.HALF_UP).add(discountrate);
					//优惠金额
					discountamount=discountrate.multiply(qty);
					//精度
					discountamount=discountamount.setScale(precision, RoundingMode.HALF_UP);
					
				} else if (DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType)&&isCalDiscountRate) {// 固额折扣
					//优惠率（优惠额）
					discountrate=discountamount.divide(qty, 10, RoundingMode.HALF_UP);
					//含税单价
					priceAndTax = amountAndTax.add(discountamount).divide(qty, 10, RoundingMode.HALF_UP);
					
				}else{
					// Without a matching discount type, the gross unit price is simply gross /
					// qty.
					priceAndTax = amountAndTax.divide(qty, 10, RoundingMode.HALF_UP);
				}
					
				//计算得到无税单价
				price=priceAndTax.divide(BigDecimal.ONE.add(taxRate), 10, RoundingMode.HALF_UP);
			} else {// 无税
				// 无税金额按精度处理
				BigDecimal amount = entry.getBigDecimal("amount");
				amount = amount.setScale(precision, RoundingMode.HALF_UP);
				// Net-priced rows mirror the gross cases on the net amount, with price and tax =
				// price × (1 + rate) at ten decimals.
				if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) { // 百分比折扣
					//百分比折扣率
					BigDecimal dividedDiscountRate = discountrate.divide(new BigDecimal(100), 10, RoundingMode.HALF_UP);
					//无税单价
					if(!isPresent) {
						price =amount.divide(qty, 10, RoundingMode.HALF_UP).divide(BigDecimal.ONE.subtract(dividedDiscountRate), 10, RoundingMode.HALF_UP);
					}else {
						price=price.setScale(10, RoundingMode.HALF_UP);
					}
					//含税单价
					priceAndTax = price.multiply((BigDecimal.ONE).add(taxRate)).setScale(10, RoundingMode.HALF_UP);
					//优惠额
					discountamount=priceAndTax.multiply(qty).multiply(dividedDiscountRate);
					//精度
					discountamount=discountamount.setScale(precision, RoundingMode.HALF_UP);
					
				} else if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)
						|| (DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType)&&!isCalDiscountRate)) {// 单价折扣，或不重算优惠率的固额折扣
					// 无税单价
					price =amount.divide(qty, 10, RoundingMode.HALF_UP).add(discountrate);
					//含税单价
					priceAndTax = price.multiply(BigDecimal.ONE.add(taxRate)).setScale(10, RoundingMode.HALF_UP);
					//优惠额
					discountamount = discountrate.multiply(qty).multiply(BigDecimal.ONE.add(taxRate));
					// For UNITDIS the discount amount is grossed up by tax: rate 1, qty 10 and tax
					// 0.13 give 11.30.
					discountamount = discountamount.setScale(precision, RoundingMode.HALF_UP);
				
				} else if (DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType)&&isCalDiscountRate) {// 固额折扣
					//优惠率
					discountrate = discountamount.divide(qty, 10, RoundingMode.HALF_UP).divide(BigDecimal.ONE.add(taxRate), 10,RoundingMode.HALF_UP);
					//无税单价
					price=amount.divide(qty,10,RoundingMode.HALF_UP).add(discountrate);
					//含税单价
					priceAndTax = price.multiply(BigDecimal.ONE.add(taxRate)).setScale(10, RoundingMode.HALF_UP);
				}else{
					//无税单价
					price =amount.divide(qty, 10, RoundingMode.HALF_UP);
					//含税单价
					priceAndTax = price.multiply(BigDecimal.ONE.add(taxRate));
					// Default with no discount: price is net / qty, and price and tax is kept at
					// ten decimals.
					priceAndTax=priceAndTax.setScale(10, RoundingMode.HALF_UP);
				}	
				
				
			}
		}
		// The keys match the entry field names the callers copy them into.
		Map<String, BigDecimal> result = new HashMap<>();
		result.put("priceandtax", priceAndTax);
		result.put("price", price);
		result.put("discountamount", discountamount);
		result.put("discountrate", discountrate);
		return result;
	}

	
	/**
	 * Rebuilds a row after its tax amount was edited. Gross and local gross stay as stored, net =
	 * gross − tax, and local net = local gross − local tax; e.g. gross 113.00 with tax edited to
	 * 12.00 gives net 101.00. When istax is not true, all six amount fields are written as zero.
	 */
	private static void calculationAmountByTaxAmount(DynamicObject bill, DynamicObject entry) {
		if (bill == null||entry==null) {
			return;
		}
		Boolean istax = (Boolean) bill.get("istax");

		// 精度
		int precision = getPrecision(bill);
		// 本位币精度
		int currencyPrecision = getCurrencyPrecision(bill);
		// 含税总额
		BigDecimal amountAndTax=BigDecimal.ZERO;
		//含税总额（本币）
		BigDecimal curAmountAndTax=BigDecimal.ZERO;
		// 税额
		BigDecimal taxAmount=BigDecimal.ZERO;
		//税额(本币)
		BigDecimal curTaxAmount=BigDecimal.ZERO;
		// 不含税金额
		BigDecimal amount=BigDecimal.ZERO;
		// 不含税金额(本币)
		BigDecimal curamount=BigDecimal.ZERO;
		BigDecimal exChangeRate = bill.getBigDecimal("exchangerate");
		//汇率类型
		String exchangeType = bill.getString("exchangetype");
		if (istax!=null&&istax) {
			//计算税额
			taxAmount = entry.getBigDecimal("taxamount");
			taxAmount = taxAmount.setScale(precision, RoundingMode.HALF_UP);
			curTaxAmount =AmountCalcHelper.getCurAmountByRate(taxAmount, exChangeRate, currencyPrecision, exchangeType);
			//计算含税金额
            amountAndTax = entry.getBigDecimal("amountandtax");
            curAmountAndTax=entry.getBigDecimal("curamountandtax");
			//计算无税金额
            amount = amountAndTax.subtract(taxAmount);
            amount = amount.setScale(precision, RoundingMode.HALF_UP);
            curamount =curAmountAndTax.subtract(curTaxAmount);
            curamount=curamount.setScale(currencyPrecision, RoundingMode.HALF_UP);
			//全税额金额变化
			changeTotalAmount(bill, entry, amount, "amount", "totalamount");
			changeTotalAmount(bill, entry, curamount, "curamount", "curtotalamount");
		}
		entry.set("amount", amount);
		entry.set("curamount", curamount);
		entry.set("taxamount", taxAmount);
		entry.set("curtaxamount", curTaxAmount);
		entry.set("amountandtax", amountAndTax);
		entry.set("curamountandtax", curAmountAndTax);
	}

	/**
	 * 优惠类型是百分比折扣时，校验优惠率是否大于100
	 * @param bill
	 */
	public static Boolean cheackDiscountRateToEntry(DynamicObject bill) {
		// Returns null for a null bill, and FALSE as soon as a DISRATE row has a rate of 100 or
		// more. Otherwise it returns TRUE, including for an empty entry list.
		if (bill == null) {
			return null;
		}
		BigDecimal discountrate = BigDecimal.ZERO;
		DynamicObjectCollection entrys=bill.getDynamicObjectCollection("billentry");
		Boolean result=Boolean.TRUE;
		DynamicObject entry;
		String discounttype;
		for(int j=0;j<entrys.size();j++) {
			entry=entrys.get(j);
			discountrate = (BigDecimal)entry.get("discountrate");
			discounttype = (String)entry.get("discounttype");
			if(discountrate!=null&&((discountrate.compareTo(new BigDecimal("100"))> 0)||discountrate.compareTo(new BigDecimal("100"))==0)&&DiscountTypeEnum.DISRATE.getValue().equals(discounttype)) {
				result=Boolean.FALSE;
				break;
			}
		}
		
		return  result;
	}
	
	/**
	 * 优惠类型是百分比折扣时，校验优惠率是否大于100
	 * @param rowIndexs
	 * @param model
	 */
	public static Boolean checkDiscountRateToOther(int[] rowIndexs, IDataModel model) {
		//返回结果
		Boolean result=Boolean.TRUE;
		// Applies the same rule, read through the model, to the listed rows. It scans them all
		// without stopping, which gives the same result.
		for(int i=0;i<rowIndexs.length;i++){
			int rowIndex=rowIndexs[i];
			//优惠率
			BigDecimal discountrate = (BigDecimal)model.getValue("discountrate",rowIndex);
			//优惠类型
			String discounttype = (String)model.getValue("discounttype",rowIndex);
			if(discountrate!=null&&((discountrate.compareTo(new BigDecimal("100"))> 0)||discountrate.compareTo(new BigDecimal("100"))==0)&&DiscountTypeEnum.DISRATE.getValue().equals(discounttype)) {
				result=Boolean.FALSE;
			}
		}
		return  result;
	}

	/**
	 * 重算表头金额信息
	 * @param bill
	 * @param isTax
	 */
	public static void calHeadAmount(DynamicObject bill,Boolean isTax) {
		// Replaces the five header totals with plain sums of the row fields. isTax only guards
		// against null and does not change the sums. An empty entry list sets all five totals to
		// zero.
		if(bill==null||isTax==null) {
			return;
		}
		
		//分录
		DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("billentry");
		if(billEntrys==null) {
			return;
		}
		//不含税合计
		BigDecimal totalAmount = BigDecimal.ZERO;
		// 税额合计
		BigDecimal totalTaxAmount = BigDecimal.ZERO;
		//含税合计
		BigDecimal totalAllAmount = BigDecimal.ZERO;
		// 本位币不含税总额
		BigDecimal curTotalAmount = BigDecimal.ZERO;
		// 本位币价税合计
		BigDecimal curTotalAllAmount = BigDecimal.ZERO;
		
		for (int i = 0; i < billEntrys.size(); i++) {
			DynamicObject entry = billEntrys.get(i);
			
			totalAmount = totalAmount.add(entry.getBigDecimal("amount"));
			totalTaxAmount = totalTaxAmount.add(entry.getBigDecimal("taxamount"));
			totalAllAmount = totalAllAmount.add(entry.getBigDecimal("amountandtax"));
			curTotalAmount = curTotalAmount.add(entry.getBigDecimal("curamount"));
			curTotalAllAmount = curTotalAllAmount.add(entry.getBigDecimal("curamountandtax"));
		}
			bill.set("totalamount", totalAmount);
			bill.set("totaltaxamount", totalTaxAmount);
			bill.set("totalallamount", totalAllAmount);
			bill.set("curtotalamount", curTotalAmount);
			bill.set("curtotalallamount", curTotalAllAmount);
	}
	
	
}
