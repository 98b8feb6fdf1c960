package app.coroutines;

import kotlin.SinceKotlin;
import kotlin.coroutines.CoroutineContext;

import org.jetbrains.annotations.NotNull;

/**
 * 协程的续体，用于恢复协程的执行
 *
 */
@SinceKotlin(version = "1.3")
public interface Continuation<T> {
    /**
     * 协程继续执行的上下文
     */
    @NotNull
    CoroutineContext getContext();

    /**
     * 继续执行协程的方法
     */
    void resumeWith(@NotNull Object result);
}
