package ovh.adan.dmr;

import kotlin.jvm.internal.Intrinsics;

final class SilentLogger extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
  public static final SilentLogger INSTANCE = new SilentLogger();

  public SilentLogger() {
    super(1);
  }

  /**
   * Discards the message after the null check.
   */
  public void invoke(String it) {
    Intrinsics.checkNotNullParameter(it, "it");
  }

  @Override
  public Object invoke(Object o) {
    // A non-String argument throws ClassCastException.
    invoke((String) o);
    return kotlin.Unit.INSTANCE;
  }
}
