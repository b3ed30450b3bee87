package com.veldalin.tool;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * 事件总线：post 发出的事件交给所有订阅了该类型的观察者。
 * The subject is serialized, so events may be posted from any thread; subscribers receive them on
 * the posting thread unless they observeOn another one. Only events posted after subscribing arrive.
 */
public class RxBus {
    private static volatile RxBus sDefault;
    private final Subject<Object, Object> mBus = new SerializedSubject<>(PublishSubject.create());

    public static RxBus getDefault() {
        if (sDefault == null) {
            synchronized (RxBus.class) {
                if (sDefault == null) {
                    sDefault = new RxBus();
                }
            }
        }
        return sDefault;
    }

    public void post(Object event) {
        mBus.onNext(event);
    }

    /**
     * 只接收 eventType 类型（含子类）的事件
     */
    public <T> Observable<T> toObserverable(Class<T> eventType) {
        return mBus.ofType(eventType);
    }
}
