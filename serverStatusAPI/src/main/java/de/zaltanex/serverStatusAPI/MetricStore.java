package de.zaltanex.serverStatusAPI;

/**
 * Source of the JSON bodies served by the REST API; the history limit arrives already clamped by
 * the caller.
 */
public interface MetricStore {
    void saveTPS(double tps);
    void saveMemory(long used, long max);
    String getCurrentMetricsJson();
    /**
     * Returns at most limit of the newest full metric rows as a JSON array string, newest first.
     */
    String getHistoryMetricsJson(int limit);
}
