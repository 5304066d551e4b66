/*
 * Provides a shared one-argument logging callback that checks each message is non-null and then
 * discards it, returning Unit, so NetVocoder can run without logging.
 */
package ovh.adan.dmr;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class SilentLogger extends Lambda implements Function1 {
  public static final SilentLogger INSTANCE = new SilentLogger();

  public SilentLogger() {
    super(1);
  }

  public void invoke(String it) {
    Intrinsics.checkNotNullParameter(it, "it");
  }

  @Override
  public Object invoke(Object o) {
    invoke((String) o);
    return Unit.INSTANCE;
  }
}
