/*
 * Holds the settings for a property graph data load. These cover line offsets and limits for the
 * vertex and edge sources, ID offsets, parallelism, partitioning, the listener, the file splitter
 * choice and where its output goes, index rebuilding, tablespace and free-form options. A config
 * is built either by the full static getInstance, which passes each argument through its setter,
 * or by the no-argument getInstance followed by setters. No setter checks its value, so nulls and
 * negative numbers are stored as given.
 */
package oracle.pg.rdbms;

import oracle.pg.common.DataLoaderListener;
import oracle.pg.common.OracleDataLoaderConfigBase;
import oracle.pg.common.SimpleLog;

public class OracleDataLoaderConfig extends OracleDataLoaderConfigBase {

	static SimpleLog ms_log = SimpleLog.getLog(OracleDataLoaderConfig.class);
	private String m_szPrefix; // used in splitting of files
	private boolean m_bRebuildIndex;
	private String m_szTbs;
	/**
	 * The explicit null matches the default, so options stay null until the constructor or
	 * setOptions assigns them.
	 */
	private String m_szOptions = null;
	/**
	 * Null when built through the no-argument path until setSplitterFlag is called.
	 */
	private OraclePropertyGraphDataLoader.SPLITTER_TYPE m_splitterFlag;
	private String m_szDirOrSqlldrPath;

	/**
	 * Package-private, so outside callers go through the static getInstance. Each argument is
	 * handed to its setter unchanged, without range or null checks.
	 */
	OracleDataLoaderConfig(long lVertexSrcOffsetlines, long lEdgeSrcOffsetlines,
			long lVertexSrcMaxlines, long lEdgeSrcMaxlines,
			long lVertexIDOffset, long lEdgeIDOffset, int iDop,
			int iPartitions, int iOffset, DataLoaderListener dll,
			OraclePropertyGraphDataLoader.SPLITTER_TYPE splitterFlag,
			String szPrefix, String szDirOrSqlldrPath, boolean bRebuildIndex,
			String szTbs, String szOptions) {
		setVertexSrcOffsetlines(lVertexSrcOffsetlines);
		setEdgeSrcMaxlines(lEdgeSrcMaxlines);
		setVertexSrcMaxlines(lVertexSrcMaxlines);
		setEdgeSrcOffsetlines(lEdgeSrcOffsetlines);

		setVertexIDOffset(lVertexIDOffset);
		setEdgeIDOffset(lEdgeIDOffset);
		setDOP(iDop);

		setTotalPartitions(iPartitions);
		setPartitionsOffset(iOffset);

		setDataLoaderListener(dll);

		setSplitterFlag(splitterFlag);
		setSplittedFilePrefix(szPrefix);
		setRebuildIndex(bRebuildIndex);
		setTablespace(szTbs);
		setOptions(szOptions);

		setDirOrSqlldrPath(szDirOrSqlldrPath);
	}

	// for the case where dataLoaderConfig is used as a Value object
	public OracleDataLoaderConfig() {
	}

	public String getOptions() {
		return m_szOptions;
	}

	public void setOptions(String szOptions) {
		m_szOptions = szOptions;
	}

	/**
	 * Defaults to false when the no-argument constructor is used.
	 */
	public boolean rebuildIndex() {
		return m_bRebuildIndex;
	}

	public void setRebuildIndex(boolean rebuildIndex) {
		this.m_bRebuildIndex = rebuildIndex;
	}

	public String getTablespace() {
		return m_szTbs;
	}

	public void setTablespace(String szTbs) {
		this.m_szTbs = szTbs;
	}

	// prefix of the files produced by file splitting
	public String getSplittedFilePrefix() {
		return m_szPrefix;
	}

	public void setSplittedFilePrefix(String szPrefix) {
		m_szPrefix = szPrefix;
	}

	/**
	 * Argument order must match the constructor exactly. The vertex and edge offsets come before
	 * the max-line counts, so swapping two longs would compile but silently load the wrong line
	 * ranges.
	 */
	public static OracleDataLoaderConfig getInstance(
			long lVertexSrcOffsetlines, long lEdgeSrcOffsetlines,
			long lVertexSrcMaxlines, long lEdgeSrcMaxlines,
			long lVertexIDOffset, long lEdgeIDOffset, int iDop,
			int iPartitions, int iOffset, DataLoaderListener dll,
			OraclePropertyGraphDataLoader.SPLITTER_TYPE splitterFlag,
			String szPrefix, String szDirOrSqlldrPath, boolean bRebuildIndex,
			String szTbs, String szOptions) {
		return new OracleDataLoaderConfig(lVertexSrcOffsetlines, lEdgeSrcOffsetlines,
				lVertexSrcMaxlines, lEdgeSrcMaxlines, lVertexIDOffset,
				lEdgeIDOffset, iDop, iPartitions, iOffset, dll, splitterFlag,
				szPrefix, szDirOrSqlldrPath, bRebuildIndex, szTbs, szOptions);
	}

	/**
	 * Returns a new empty config on each call. Its fields in this class stay null or false until
	 * the setters are used.
	 */
	public static OracleDataLoaderConfig getInstance() {
		OracleDataLoaderConfig config = new OracleDataLoaderConfig();
		return config;
	}

	public OraclePropertyGraphDataLoader.SPLITTER_TYPE getSplitterFlag() {
		return m_splitterFlag;
	}

	public void setSplitterFlag(
			OraclePropertyGraphDataLoader.SPLITTER_TYPE splitterFlag) {
		this.m_splitterFlag = splitterFlag;
	}

	public String getDirOrSqlldrPath() {
		return m_szDirOrSqlldrPath;
	}

	/**
	 * Sets the directory where the file to load resides, or the destination
	 * directory where the splitter tool puts the split files.
	 * 
	 * @param szDirOrSqlldrPath directory or sqlldr destination path
	 */
	public void setDirOrSqlldrPath(String szDirOrSqlldrPath) {
		// Stored as given. Nothing here checks that the path exists or is writable.
		this.m_szDirOrSqlldrPath = szDirOrSqlldrPath;
	}

}
