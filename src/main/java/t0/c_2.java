/*
 * Forwards each method call and its result object to PictureInPictureHandler.handleMethodCall,
 * together with the handler held in pip.
 */
package t0;

import app.window.PictureInPictureHandler;

import x7.i_2;

import y7.o_2;
import y7.p;

/** The gamify/pip channel's handler. */
public final class c_2 implements p {
    public final int id;
    public final PictureInPictureHandler pip;

    public c_2(int id, PictureInPictureHandler pip) {
        this.id = id;
        this.pip = pip;
    }

    @Override
    public void onMethodCall(o_2 call, i_2 result) {
        PictureInPictureHandler.handleMethodCall(pip, call, result);
    }
}
