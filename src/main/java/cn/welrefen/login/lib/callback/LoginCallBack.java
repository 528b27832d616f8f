/*
 * One-method callback; implementers define what gotoMain does when invoked.
 */
package cn.welrefen.login.lib.callback;

public interface LoginCallBack {
	void gotoMain();
}
