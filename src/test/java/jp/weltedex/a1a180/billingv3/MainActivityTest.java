package jp.weltedex.a1a180.billingv3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.TextView;

import com.android.vending.billing.GooglePlayStandIn;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.util.concurrent.Callable;

import jp.weltedex.a1a180.MainActivity;
import jp.weltedex.a1a180.R;
import jp.weltedex.server.BillingServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final String BOUGHT = "{\"orderId\":\"GPA.1\",\"productId\":\"gem_100\"}";
	private final BillingServer mServer = new BillingServer();
	private ActivityController<MainActivity> mController;
	private MainActivity mActivity;

	@Before
	public void setUp() throws Exception {
		mServer.start();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName("", ""), new GooglePlayStandIn());
		mController = Robolectric.buildActivity(MainActivity.class).setup();
		mActivity = mController.get();
		// The success log comes after the flag is cleared, so each test starts idle.
		waitFor(() -> logged("Query inventory was successful."));
	}

	@After
	public void tearDown() {
		if (!mActivity.isDestroyed()) {
			mController.pause().stop().destroy();
		}
		mServer.stop();
	}

	@Test
	public void start() {
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNotNull(mActivity.getUUID());
	}

	@Test
	public void execBillingAndSubs() throws Exception {
		mActivity.execBilling("gem_100");
		assertAlert(R.string.iab_msgs_1);
		mActivity.execBillingSubs("platinum");
		assertAlert(R.string.iab_msgs_1);
		assertEquals(2, history("status = 0"));
		assertEquals(2, history("status = -1"));
	}

	@Test
	public void onActivityResult() throws Exception {
		mActivity.execBilling("gem_100");
		// resultCode 0 is RESULT_CANCELED, giving -1005.
		mActivity.onActivityResult(BillingActivity.RC_REQUEST, 0, null);
		assertAlert(R.string.iabhelper_msgs_minus_1005);
		// -1 is RESULT_OK; the extra's code 2 passes through as the response.
		mActivity.onActivityResult(BillingActivity.RC_REQUEST, -1, new Intent().putExtra("RESPONSE_CODE", 2));
		assertAlert(R.string.unknown_msgs);
		// Data without a signature fails verify, so -1003, yet history records the purchase with
		// its order id.
		mActivity.onActivityResult(BillingActivity.RC_REQUEST, -1, new Intent().putExtra("INAPP_PURCHASE_DATA", BOUGHT));
		assertAlert(R.string.iabhelper_msgs_minus_1003);
		assertEquals(1, history("status = 1 AND order_id = 'GPA.1'"));
	}

	@Test(expected = IabHelper.IabAsyncInProgressException.class)
	public void oneOperationAtATime() throws Exception {
		mActivity.execInventory();
		// The query's result is posted to a main looper that is not idled here, so the flag is
		// still set and this call throws.
		mActivity.mHelper.queryInventoryAsync(null);
	}

	@Test
	public void execBillingRetry() throws Exception {
		mActivity.mBillingDatabase.insert("u", new Purchase("inapp", BOUGHT, "s"), null, 10, "test");
		mServer.stop();
		mActivity.execBillingRetry();
		waitFor(() -> logged("billingReceiver onReceive"));
		// With the server down the task gets no reply, so nothing is confirmed.
		assertEquals("", screen());
		mServer.start();
		mActivity.execBillingRetry();
		// The server now returns the row's _id, so accepted sets status 20.
		waitFor(() -> screen().equals("gem_100"));
	}

	@Test
	public void sendBillingReportAndClose() throws Exception {
		mActivity.mBillingDatabase.insertHistory("u", null, null, 0, "test", null);
		mActivity.sendBillingReport();
		// The server got the row, and the task then deleted it from history.
		waitFor(() -> mServer.mReceived.size() == 1 && history(null) == 0);
		SQLiteDatabase db = mActivity.mBillingDatabase.getReadableDatabase();
		mController.pause().stop().destroy();
		assertEquals(1, shadowOf(mActivity.getApplication()).getUnboundServiceConnections().size());
		assertFalse(db.isOpen());
	}

	private int history(String selection) throws Exception {
		return mActivity.mBillingDatabase.getRows("history", selection).length();
	}

	private String screen() {
		return ((TextView) shadowOf(mActivity).getContentView()).getText().toString();
	}

	private void assertAlert(int message) {
		assertEquals(mActivity.getString(message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	private static boolean logged(String message) {
		return ShadowLog.getLogsForTag("a1a180").stream().anyMatch(log -> log.msg.equals(message));
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 200 rounds of 50 ms, about 10 seconds.
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A final check, so a timeout fails the test.
		assertTrue(condition.call());
	}
}
