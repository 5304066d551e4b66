package ovh.adan.dmr;

import a0.d_2;

final class SilentLogger extends a0.e_2 implements Z.l_2 {
  public static final SilentLogger INSTANCE = new SilentLogger();

  public SilentLogger() {
    super(1);
  }

  /**
   * Discards the message after the null check.
   */
  public void invoke(String it) {
    d_2.e(it, "it");
  }

  @Override
  public Object invoke(Object o) {
    // A non-String argument throws ClassCastException.
    invoke((String) o);
    return R.c_2.c;
  }
}
