/*
 * Decides how a game update starts. When the game has data on the device but no data path can be
 * found, the item is flagged for re-download and goes straight to the network, space and file
 * checks. Otherwise updateGame compares the installed app's signature hash with the item's. On a
 * mismatch the user is asked through a dialog first; on agreement the data root path is set and
 * the DialogListener's canDo runs the same environment checks.
 */
package com.selvatix.mobile.market.utils.update;

import android.content.Context;
import android.text.TextUtils;

import com.selvatix.core.manager.domain.GameItem;
import com.selvatix.core.security.SecurityUtils;
import com.selvatix.core.utils.MobileUtils;
import com.selvatix.mobile.market.R;
import com.selvatix.mobile.market.handler.EnvCheckUtils;
import com.selvatix.mobile.market.utils.KyxUtils;
import com.selvatix.mobile.market.widget.dialog.GuiderDialog;

/**
 * 游戏更新
 * 
 * 检查签名
 */
public class UpdateService {

	public UpdateService() {
		super();
	}

	public static void update(GameItem mGameItem, Context mContext) {
		boolean isRedownload = checkUpdatedGpk(mGameItem, mContext);
		if (isRedownload) {
			mGameItem.setAgainDownload(true);// 如果是道具的重新安装，这里设置的为true
			EnvCheckUtils.networkAndSpaceAndFileEnv(mContext, mGameItem);
		} else {
			// canNotDo is empty, so declining the dialog simply ends the update.
			updateGame(mGameItem, mContext, new DialogListener() {

				@Override
				public void canNotDo(GameItem mGameItem) {
				}

				@Override
				public void canDo(GameItem mGameItem) {
					EnvCheckUtils.networkAndSpaceAndFileEnv(mContext, mGameItem);
				}
			});
		}
	}

	public interface DialogListener {
		void canDo(GameItem mGameItem);

		void canNotDo(GameItem mGameItem);
	}

	public static void updateGame(GameItem mGameItem, Context mContext, DialogListener dialogListener) {
		String mGameItemPackageName = mGameItem.getPackagename();
		String mGameItemObbPath = KyxUtils.getGameDataPath(mGameItemPackageName, mContext);// 获得道具路径
		// Always true here, so the data root path is replaced whenever a data path exists.
		boolean updateOrNot = true;
		// A differing signature, or an installed signature that cannot be read, leads to the
		// confirmation dialog instead of continuing straight away.
		if (!isSignaturesSame(mGameItemPackageName, mGameItem.getSignature(), mContext)) {
			showSureDialog(updateOrNot, mContext, mGameItem, dialogListener, mGameItemObbPath);
		} else {
			if (updateOrNot) {// 替换下载路径
				if (!TextUtils.isEmpty(mGameItemObbPath))
					mGameItem.setDataRootPath(KyxUtils.getStorageRootPath(mGameItemObbPath, mContext));
			}
			dialogListener.canDo(mGameItem);
		}
	}

	private static void showSureDialog(final boolean updateOrNot, final Context mContext, final GameItem mGameItem, final DialogListener dialogListener, final String mGameItemObbPath) {
		// Each prompt keeps its own dialog, which its buttons dismiss.
		final GuiderDialog[] sureDialog = new GuiderDialog[1];
		sureDialog[0] = new GuiderDialog(mContext, 3, new com.selvatix.mobile.market.interfaces.DialogListener() {

			@Override
			public void rightButtonService(Object obj) {
				sureDialog[0].dismiss();
				if (updateOrNot && !TextUtils.isEmpty(mGameItemObbPath))
					mGameItem.setDataRootPath(KyxUtils.getStorageRootPath(mGameItemObbPath, mContext));
				dialogListener.canDo(mGameItem);
			}

			@Override
			public void leftButtonService(Object obj) {
				sureDialog[0].dismiss();
				dialogListener.canNotDo(mGameItem);
			}
		});
		// Left button is Cancel and leads to canNotDo; right button is Continue and leads to
		// canDo.
		sureDialog[0].setButonText(mContext.getString(R.string.cancel), mContext.getString(R.string.continue_btn));
		sureDialog[0].setTitleText(mContext.getString(R.string.mzw_install_signature_fail));
		sureDialog[0].show();
	}

	/**
	 * Re-download is true only when the game has data but no data path; a null item is checked
	 * with an empty package name.
	 */
	public static boolean checkUpdatedGpk(GameItem gameItem, Context context) {
		boolean isRedownload = false;
		String mGameItemPackageName = "";
		try {
			if (gameItem != null) {
				mGameItemPackageName = gameItem.getPackagename();
			}
			if (KyxUtils.isHaveGameData(mGameItemPackageName, context)) {
				if (TextUtils.isEmpty(KyxUtils.getGameDataPath(mGameItemPackageName, context))) {
					isRedownload = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Returning from finally also swallows any throwable the catch does not handle, so the
			// method always returns a boolean.
			return isRedownload;
		}
	}

	/**
	 * 检查游戏更新的时，客户端签名和下载下来的签名是否相等
	 * 
	 * @param packageName
	 * @param mGameItemSignature
	 * @param context
	 * @return True:下载下来的游戏包的签名和本地的游戏包签名一样; false:下载下来的游戏包的签名和本地的游戏包签名不一样
	 */
	public static boolean isSignaturesSame(String packageName, String mGameItemSignature, Context context) {
		String signature = MobileUtils.getApplicationSignature(packageName, context);
		if (TextUtils.isEmpty(signature))
			return false;
		// The item signature must equal the MD5 of the installed signature string taken as UTF-8;
		// a null item signature gives false.
		return SecurityUtils.getMd5(signature, "UTF-8").equals(mGameItemSignature) ? true : false;
	}

}
