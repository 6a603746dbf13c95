/*
 * Callback interface that receives one Data-typed result when a request completes.
 */
package com.taldelor.live.chat;

public interface Ack<T extends Data>{
    void ack(T data);
}
