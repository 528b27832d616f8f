/*
 * Subclasses ContextApplication without adding or overriding anything.
 */
package com.vallevan.layout.fpyz.common;

import cn.welrefen.login.lib.ContextApplication;

public class App extends ContextApplication {
}
