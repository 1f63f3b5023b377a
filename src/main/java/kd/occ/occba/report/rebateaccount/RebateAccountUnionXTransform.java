/*
 * Converts every row of the distributed data set through a CalculateAmountMapFunc built from the
 * source row meta.
 */
package kd.occ.occba.report.rebateaccount;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;

/**
 * 逐行计算金额
 */
public class RebateAccountUnionXTransform implements IDataXTransform {

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        return srcData.map(new CalculateAmountMapFunc(srcData.getRowMeta()));
    }
}
