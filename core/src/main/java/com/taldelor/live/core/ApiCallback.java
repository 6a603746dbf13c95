/*
 * Callback that receives a finished API request's result object.
 */
package com.taldelor.live.core;

import com.taldelor.live.core.api.task.ApiResult;

public interface ApiCallback<T extends ApiResult> {
    void onCallback(T apiResult);
}
