/*
 * Callback that receives a collected flag and an item id when an item's collection status changes.
 */
package cn.welrefen.login.lib.callback;

public interface CollectionCallBack {
	//清除收藏改变或修改收藏改变
	void onStatusChange(int isCollected,String id);
	
}
