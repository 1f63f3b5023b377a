/*
 * Stand-in for the host platform: runs an operation on entity data. Only "delete" exists here.
 */
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {

	public static OperationResult executeOperate(String operateKey, String entity, Object[] pks, OperateOption option) {
		if (!"delete".equals(operateKey)) {
			return new OperationResult(false);
		}
		for (Object pk : pks) {
			DB.execute("DELETE FROM " + entity + " WHERE \"id\" = ?", Arrays.asList(pk));
		}
		return new OperationResult(true);
	}
}
