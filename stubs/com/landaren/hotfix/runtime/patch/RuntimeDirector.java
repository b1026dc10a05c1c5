// Stand-in for the hot-fix runtime's RuntimeDirector (outside code that loads patches from a server).
// No director is ever installed here: every m__m field stays null, so each method runs its own body.
package com.landaren.hotfix.runtime.patch;

public interface RuntimeDirector {
    boolean isRedirect(int index);

    Object invocationDispatch(int index, Object receiver, Object... args);
}
