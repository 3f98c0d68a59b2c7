package unnamed;

import android.content.Context;

import com.google.android.gms.common.internal.Preconditions;

/**
 * Holds the application context of a given context.
 */
public final class AppContext {
  /** Application context. */
  final Context appContext;

  public AppContext(Context context) {
    // Stores only the application context, never the context passed in.
    this.appContext = Preconditions.checkNotNull(Preconditions.checkNotNull(context).getApplicationContext());
  }
}
