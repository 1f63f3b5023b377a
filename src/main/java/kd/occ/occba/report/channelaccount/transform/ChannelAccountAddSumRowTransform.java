/*
 * Drops detail rows whose linetype is "0", leaving the other lines; data without a linetype column
 * is returned unchanged.
 */
package kd.occ.occba.report.channelaccount.transform;

import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.occ.occba.report.channelaccount.transform.func.LineTypeFilterFunc;

/**
 * desc:结果中添加合计行信息
 */
public class ChannelAccountAddSumRowTransform implements IDataXTransform {


    @Override
    public DataSetX doTransform(DataSetX srcData) {
        RowMeta rowMeta = srcData.getRowMeta();
        int typeIdx = rowMeta.getFieldIndex("linetype", false);
        // A negative index means the column is absent, so there is nothing to filter on.
        if (typeIdx < 0) {
            return srcData;
        }
        return srcData.filter(new LineTypeFilterFunc(typeIdx));
    }
}
