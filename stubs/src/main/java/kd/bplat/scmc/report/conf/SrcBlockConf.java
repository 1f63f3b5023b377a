/*
 * Stand-in for the host platform's report framework: one source block of a report, the entity it
 * reads, its filter and the source property (or constant) of each report column.
 */
package kd.bplat.scmc.report.conf;

import java.util.Map;

import kd.bos.orm.query.QFilter;

public class SrcBlockConf {

	private final String srcEntity;
	private QFilter dataFs;
	private final Map<String, String> repoColFullSrcColMap;
	private boolean allowNotMatch;

	public SrcBlockConf(String srcEntity, QFilter dataFs, Map<String, String> repoColFullSrcColMap) {
		this.srcEntity = srcEntity;
		this.dataFs = dataFs;
		this.repoColFullSrcColMap = repoColFullSrcColMap;
	}

	public String getSrcEntity() {
		return srcEntity;
	}

	public QFilter getDataFs() {
		return dataFs;
	}

	public void setDataFs(QFilter dataFs) {
		this.dataFs = dataFs;
	}

	public Map<String, String> getRepoColFullSrcColMap() {
		return repoColFullSrcColMap;
	}

	public boolean isAllowNotMatch() {
		return allowNotMatch;
	}

	public void setAllowNotMatch(boolean allowNotMatch) {
		this.allowNotMatch = allowNotMatch;
	}
}
