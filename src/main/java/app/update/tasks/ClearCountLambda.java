package app.update.tasks;

import app.update.tasks.m_2;
import f0.b_2;
import kotlin.jvm.functions.Function1;

/**
 * Stores the given number in the m_2.b slot of the b_2 session passed to invoke.
 */
public final class ClearCountLambda implements Function1 {
    public final long hashTag;

    public ClearCountLambda(long hashTag) {
        this.hashTag = hashTag;
    }

    @Override
    public final Object invoke(Object obj) {
        ((b_2) obj).f(m_2.b, Long.valueOf(this.hashTag));
        return null;
    }
}
