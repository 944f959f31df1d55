package de.zaltanex.serverStatusAPI;

public interface MetricStore {
	void saveTPS(double tps);

	void saveMemory(long used, long max);

	String getCurrentMetricsJson();

	/**
	 * Returns at most n of the newest full metric rows as a JSON array string, newest first.
	 */
	String getHistoryMetricsJson(int n);
}
