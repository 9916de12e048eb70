/*
 * Ends an overlay screen with RESULT_OK and returns the issue id together with either a container
 * id or a page number, depending on which overload is called.
 */
package heise.activity;

import android.app.Activity;
import android.content.Intent;

public abstract class OverlayActivity extends BasicContentActivity {

  public void setResultAndFinish(String issueId, String containerId) {
    Intent intent = new Intent();
    intent.putExtra("issueId", issueId);
    intent.putExtra("containerId", containerId);
    setResult(Activity.RESULT_OK, intent);
    finish();
  }

  public void setResultAndFinish(String issueId, int page) {
    Intent intent = new Intent();
    intent.putExtra("issueId", issueId);
    intent.putExtra("page", page);
    setResult(Activity.RESULT_OK, intent);
    finish();
  }
}
