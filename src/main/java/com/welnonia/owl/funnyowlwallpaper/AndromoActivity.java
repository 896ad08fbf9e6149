package com.welnonia.owl.funnyowlwallpaper;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public abstract class AndromoActivity
  extends AppCompatActivity
{
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // An activity whose option check fails is not shown.
    if (!checkOption())
      finish();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    refreshAds();
  }

  protected void setupViews()
  {
    setContentLayout();
    setTitle(getActivityTitle());
  }

  /**
   * Activities with an ad slot override this to fill it. The base activity has none.
   */
  public void refreshAds()
  {
  }

  protected abstract boolean isHomeActivity();

  public abstract String[] getActivityClasses();

  protected abstract String getPageName();

  protected abstract String getActivityTitle();

  protected abstract boolean checkOption();

  protected abstract void setContentLayout();

  static class OptionChecker
  {
    /**
     * "none" means the activity needs no option, so it passes. No other option is available.
     */
    boolean check(Context context, String option)
    {
      return "none".equals(option);
    }
  }
}
