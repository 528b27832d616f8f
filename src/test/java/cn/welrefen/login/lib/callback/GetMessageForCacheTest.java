/*
 * Checks that the login library's cache returns what an earlier web call returned. Each test logs
 * in a registered user and runs GetMessageForWebAsyncTask with a set of request parameters. It
 * waits until the loader has received the web answer, then asks GetMessageForCache for the same
 * parameters. The test compares the two answers.
 */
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
		// A call whose data list the cached answer must reproduce field for field.
		BaseResponseData[] answers = webThenCache("api=invoiceService_input", "preInvoiceCode=211001470012");
		assertEquals("T", answers[1].getResult());
		assertEquals(answers[0].getDataList(), answers[1].getDataList());
		assertEquals("preInvoiceCode", answers[1].getDataList().get(0).get("innerField"));
	}

	@Test
	public void aCachedAnswerWithoutDataReadsAsTheWebCallReadIt() throws Exception {
		// A call answered without a data list; the cached answer must read its data as the web
		// answer did.
		BaseResponseData[] answers = webThenCache("api=phoneService_save", "content=1");
		assertEquals("T", answers[1].getResult());
		assertEquals("", answers[1].getData());
	}

	/** Makes the web call as a logged-in user, then reads the cache for it: the two answers. */
	private static BaseResponseData[] webThenCache(String api, String param) throws Exception {
		Activity activity = logIn(registered("secret1"), "secret1");
		// The same array goes to both the web task and the cache read, so the cache is asked for
		// exactly the request that was made.
		String[] params = { api, param, "time=1", "token=" + token(), "version=1" };
		List<BaseResponseData> web = new ArrayList<BaseResponseData>(), cached = new ArrayList<BaseResponseData>();
		GetMessageForWebAsyncTask task = new GetMessageForWebAsyncTask(activity, true, 0);
		task.setDataLoader(loader(web));
		task.execute(params);
		// The task runs asynchronously, so this waits until the loader has recorded the web
		// answer.
		await(() -> !web.isEmpty());
		new GetMessageForCache(activity, loader(cached)).getCache(params);
		// The cache read must report exactly one answer through updateView.
		assertEquals(1, cached.size());
		return new BaseResponseData[] { web.get(0), cached.get(0) };
	}

	/**
	 * Records only updateView answers; the other callbacks do nothing, so a failed call leaves the
	 * list empty.
	 */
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
