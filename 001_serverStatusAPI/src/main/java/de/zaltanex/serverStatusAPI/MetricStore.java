package de.zaltanex.serverStatusAPI;

/**
 * Source of the JSON bodies served by the REST API; the history limit arrives already clamped by
 * the caller.
 */
public interface MetricStore {
    String getCurrentMetricsJson();
    String getHistoryMetricsJson(int limit);
}
