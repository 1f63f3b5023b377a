/*
 * Passes every row whose linetype value is not "0", so a row with a null linetype also passes.
 */
package kd.occ.occba.report.channelaccount.transform.func;

import kd.bos.algox.FilterFunction;
import kd.bos.algox.RowX;

public class LineTypeFilterFunc extends FilterFunction {
    private static final long serialVersionUID = 6635202030196375681L;

    /**
     * Position of the linetype column, fixed by the caller.
     */
    private int lineTypeIdx;

    public LineTypeFilterFunc(int lineTypeIdx) {
        this.lineTypeIdx = lineTypeIdx;
    }

    @Override
    public boolean test(RowX row) {
        return !"0".equals(row.getString(lineTypeIdx));
    }
}
