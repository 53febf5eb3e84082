package com.brivelor.cloud.storage.callback;

import com.brivelor.cloud.storage.KiiBucket;
import com.brivelor.cloud.storage.query.KiiQuery;

/**
 * @brief Callback interface of aggregateQuery.
 */
public interface CountCallBack {

    /**
     * Callback method of {@link com.brivelor.cloud.storage.KiiBucket#count(KiiQuery,
     * CountCallBack)}
     * 
     * @param bucket specified bucket
     * @param query {@link KiiQuery} Query used in the aggregate function.
     * @param count The returned aggregation count.
     * @param errorException While the count operation failed, this object
     *            includes the failing reason. If else, this is null.
     */
    public void onCountCompleted(KiiBucket bucket, KiiQuery query, int count, Exception errorException);
}
