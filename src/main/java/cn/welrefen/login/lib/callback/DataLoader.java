/*
 * Receiver for the outcome of a data load, typed by the loaded data: no network, new data, no
 * update or failure.
 */
package cn.welrefen.login.lib.callback;

public interface DataLoader<T> {

	public void noNetwork();
	
	public void updateView(T data);
	
	public void noUpdate(T data);
	
	public void onFail(T data);

}
