package vzan.live.chuan_shan_jia.viewmodel;

import androidx.compose.runtime.internal.StabilityInferred;

import com.vellevik.lib_base.base.BaseViewModel;

import annotations.NotNull;

import kotlin.Lazy;
import kotlin.LazyKt;

import kotlinx.coroutines.flow.b0_2;
import kotlinx.coroutines.flow.p_2;

/**
 * The flow is built on the first getLazyFlow call, seeded with Boolean.TRUE, and the same instance
 * is returned on every later call.
 */
@StabilityInferred(parameters = 0)
public final class HomeShortVideoViewModel extends BaseViewModel {
    public static final int $stable = 8;

    @NotNull
    public final Lazy lazyFlow$delegate = LazyKt.lazy(() -> HomeShortVideoViewModel.lazyFlow_delegate$lambda$0());

    @NotNull
    public final p_2<Boolean> getLazyFlow() {
        return (p_2) this.lazyFlow$delegate.getValue();
    }

    public static final p_2 lazyFlow_delegate$lambda$0() {
        return b0_2.a(Boolean.TRUE);
    }
}
