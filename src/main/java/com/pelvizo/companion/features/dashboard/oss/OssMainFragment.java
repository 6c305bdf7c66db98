/*
 * Abstract base for fragments that, when attached, take their OSS host from the activity's tab at
 * index 6.
 */
package com.pelvizo.companion.features.dashboard.oss;

import android.content.Context;

import com.pelvizo.companion.base.MainActivityFragment;
import com.pelvizo.companion.features.more.dealer.oss.OSSHostInterface;

public abstract class OssMainFragment extends MainActivityFragment {

  protected OSSHostInterface mOssHostInterface;

  protected abstract OssMainFragment newInstance();

  @Override
  public void onAttach(Context context) {
    setLogLifeCycleCallbacks(true);
    super.onAttach(context);
    try {
      // A ClassCastException is wrapped in a RuntimeException, while errors from getTabs or get
      // pass through unchanged.
      mOssHostInterface = (OSSHostInterface) activity.getTabs().get(6);
    } catch (ClassCastException e) {
      throw new RuntimeException("Most be hosted from the more tab", e);
    }
  }
}
