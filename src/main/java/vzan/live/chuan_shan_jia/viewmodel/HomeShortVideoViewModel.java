/*
 * View model exposing one boolean state flow that starts as true; the flow is built only when
 * getLazyFlow is first called, and the Lazy delegate returns that same instance afterwards.
 */
package vzan.live.chuan_shan_jia.viewmodel;

import androidx.compose.runtime.internal.StabilityInferred;

import com.vellevik.lib_base.base.BaseViewModel;

import org.jetbrains.annotations.NotNull;

import kotlin.Lazy;
import kotlin.LazyKt;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

@StabilityInferred(parameters = 0)
public final class HomeShortVideoViewModel extends BaseViewModel {
    public static final int $stable = 8;

    @NotNull
    public final Lazy lazyFlow$delegate = LazyKt.lazy(() -> HomeShortVideoViewModel.lazyFlow_delegate$lambda$0());

    @NotNull
    public final MutableStateFlow<Boolean> getLazyFlow() {
        return (MutableStateFlow<Boolean>) this.lazyFlow$delegate.getValue();
    }

    /**
     * Called directly, this creates a new flow each time; only the delegate caches one.
     */
    public static final MutableStateFlow<Boolean> lazyFlow_delegate$lambda$0() {
        return StateFlowKt.MutableStateFlow(Boolean.TRUE);
    }
}
