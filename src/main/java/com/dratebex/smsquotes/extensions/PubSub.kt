/*
 * Process-wide event bus: busSend pushes any object to every current busObserverable subscriber.
 */
package com.dratebex.smsquotes.extensions

import android.content.Context
import rx.Observable
import rx.subjects.PublishSubject
import rx.subjects.SerializedSubject
import rx.subjects.Subject

/**
 * Serialized so onNext calls from several threads are delivered one at a time; PublishSubject
 * replays nothing to late subscribers.
 */
val cRxBus: Subject<Any, Any> = SerializedSubject(PublishSubject.create())

fun Context.busSend(o: Any) = cRxBus.onNext(o)

fun Context.busObserverable(): Observable<Any> = cRxBus
