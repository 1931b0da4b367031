package io.renbeza.client

import io.renbeza.client.meta.HandledThread

/**
 * Both requestCode and request may be null, so implementations must not assume a request object is
 * present.
 */
interface RequestHandlerOnFinal : CallbackMethod {
    
    /**
     * Notification that the request is final and requires no further processing.
     *
     * @param manager     The manager of the request.
     * @param requestCode The request code, if any.
     * @param request     The request, if any.
     * @param produced    The produced result, if any.
     */
    @HandledThread
    fun onFinal(manager: Manager<*>, requestCode: Long?, request: Request?, produced: Any?)
    
}
