package cn.welrefen.login.lib.callback;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import cn.welrefen.login.lib.bean.BaseResponseData;

import com.vallevan.layout.fpyz.AppTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The login library's response cache, as a library caller uses it. */
public class GetMessageForCacheTest extends AppTest {

	@Test
	public void whatACachedWebCallReadTheCacheAnswers() throws Exception {
		Activity activity = logIn(registered("secret1"), "secret1");
		String[] params = { "api=invoiceService_input", "preInvoiceCode=211001470012", "time=1",
				"token=" + token(), "version=1" };
		List<BaseResponseData> web = new ArrayList<BaseResponseData>(), cached = new ArrayList<BaseResponseData>();
		GetMessageForWebAsyncTask task = new GetMessageForWebAsyncTask(activity, true, 0);
		task.setDataLoader(loader(web));
		task.execute(params);
		await(() -> !web.isEmpty());
		new GetMessageForCache(activity, loader(cached)).getCache(params);
		assertEquals(1, cached.size());
		assertEquals("T", cached.get(0).getResult());
		assertEquals(web.get(0).getDataList(), cached.get(0).getDataList());
		assertEquals("preInvoiceCode", cached.get(0).getDataList().get(0).get("innerField"));
	}

	private static DataLoader<BaseResponseData> loader(List<BaseResponseData> updates) {
		return new DataLoader<BaseResponseData>() {
			public void noNetwork() {}

			public void updateView(BaseResponseData data) {
				updates.add(data);
			}

			public void noUpdate(BaseResponseData data) {}

			public void onFail(BaseResponseData data) {}
		};
	}
}
