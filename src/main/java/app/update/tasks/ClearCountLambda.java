package app.update.tasks;

import app.update.tasks.m_2;
import f0.b_2;
import y8.l_2;

/**
 * Stores the given number in the m_2.b slot of the b_2 session passed to a.
 */
public final class ClearCountLambda implements l_2 {
    public final long hashTag;

    public ClearCountLambda(long hashTag) {
        this.hashTag = hashTag;
    }

    @Override
    public final Object a(Object obj) {
        ((b_2) obj).e(m_2.b, Long.valueOf(this.hashTag));
        return null;
    }
}
