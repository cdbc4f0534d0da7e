/*
 * Tests a reaction-diffusion sketch in two ways. Some tests open the sketch in a window, post key
 * events to it, and read its state through a probe that runs on the sketch's own thread. Others
 * give it tiny grids directly and call the step and render methods without a window. start must
 * run before press: it registers draw and waits for frames. After each test, close disposes of any
 * window that was opened.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import processing.core.PApplet;
import processing.core.PImage;
import processing.event.KeyEvent;

// The jobs run the sketch in a real window (Xvfb where there is no display); the rules call its
// methods on small hand-made grids.

public class DiffusionReactionTest {

  DiffusionReaction sketch = new DiffusionReaction();

  /**
   * Volatile because the test thread sets the probe and the sketch thread reads and clears it.
   */
  volatile Callable<?> probe;
  CompletableFuture<Object> answer;

  // Registered with the sketch: runs the probe on the sketch's thread after each frame's key
  // events, until it gives an answer.
  public void draw() throws Exception {
    Callable<?> p = probe;
    Object a = p == null ? null : p.call();
    // A null answer means not ready yet, so the same probe runs again on the next frame.
    if (a != null) {
      // Cleared before completing so later frames stop calling a probe that already answered.
      probe = null;
      answer.complete(a);
    }
  }

  void start() throws Exception {
    // Registered before runSketch so that draw runs from the very first frames.
    sketch.registerMethod("draw", this);
    PApplet.runSketch(new String[] {"DiffusionReaction"}, sketch);
    long end = System.currentTimeMillis() + 20000;
    // Waits up to 20 seconds for two frames, polling every 20 ms, and fails if they never come.
    while (sketch.frameCount < 2) {
      assertTrue("no first frame", System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }

  // Presses the key (none for 0) as the window would, then waits for the probe's answer.
  @SuppressWarnings("unchecked")
  <T> T press(char key, Callable<T> until) throws Exception {
    // The future is made before the probe is set, because draw may run the probe at once and
    // completes whichever future is current.
    answer = new CompletableFuture<Object>();
    probe = until;
    if (key != 0) sketch.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, key, 0));
    // With no probe it returns null at once without waiting, which lets several keys be posted in
    // a row.
    return until == null ? null : (T) answer.get(20, TimeUnit.SECONDS);
  }

  @After
  public void close() {
    // frame is null in the grid-only tests, which never call start, so there is nothing to
    // dispose.
    if (sketch.frame != null) {
      sketch.dispose();
      sketch.frame.dispose();
    }
  }

  /**
   * True when the red, green and blue bytes are equal, whatever the alpha; 0xff808080 and
   * 0xff000000 both pass.
   */
  static boolean grey(int c) {
    return (c >> 16 & 0xff) == (c & 0xff) && (c >> 8 & 0xff) == (c & 0xff);
  }

  @Test
  public void startShowsLoadScreen() throws Exception {
    start();
    int frames = sketch.frameCount;
    PImage screen = sketch.get();
    assertFalse("placeholder image", grey(screen.get(5, 5)));
    int light = 0;
    // Counts the pixels in a 200 by 40 box whose blue byte is above 200.
    for (int x = 156; x < 356; x++) {
      for (int y = 236; y < 276; y++) {
        if ((screen.get(x, y) & 0xff) > 200) light++;
      }
    }
    assertTrue("text in the centre", light > 50);
    Thread.sleep(300);
    // An unchanged frame count after 300 ms shows the sketch has stopped drawing.
    assertEquals("no loop before a key", frames, sketch.frameCount);
  }

  @Test
  public void anyKeyStartsTheSimulation() throws Exception {
    start();
    PImage screen = press('a', () -> sketch.iterations > 5 ? sketch.get() : null);
    boolean black = false, white = false;
    for (int c : screen.pixels) {
      assertTrue(grey(c));
      // The frame must be all grey and reach both pure black and pure white.
      black |= c == 0xff000000;
      white |= c == 0xffffffff;
    }
    assertTrue(black && white);
  }

  @Test
  public void spaceReseedsFromFreshStripes() throws Exception {
    start();
    // Keeps the array reference, because the next probe detects reseeding by identity, not by
    // contents.
    boolean[] old = press('a', () -> sketch.iterations > 5 ? sketch.frozen : null);
    Object[] seed = press(' ', () -> sketch.frozen == old ? null
        : new Object[] {sketch.get(), sketch.g1Buffer[sketch.bufferIndex].clone(), sketch.frozen});
    PImage canvas = (PImage) seed[0];
    float[] u = (float[]) seed[1];
    boolean[] frozen = (boolean[]) seed[2];
    int sources = 0;
    for (int i = 0; i < u.length; i++) {
      boolean drawn = canvas.pixels[i] != 0xff000000;
      assertEquals(drawn, frozen[i]);
      assertEquals(drawn ? 1 : 0, u[i], 0);
      if (drawn) sources++;
    }
    assertTrue(sources > 0);
  }

  @Test
  public void enterShowsLoadScreenUntilNextKey() throws Exception {
    start();
    press('a', () -> sketch.iterations > 5 ? true : null);
    // Enter answers with the iteration count once started turns false.
    int iterations = press('\n', () -> sketch.started ? null : sketch.iterations);
    PImage screen = press((char) 0, () -> sketch.get());
    assertFalse("placeholder image", grey(screen.get(5, 5)));
    // No steps ran while the load screen was up.
    assertEquals(iterations, sketch.iterations);
    float[][] buffers = sketch.g1Buffer;
    press('b', () -> sketch.iterations > iterations ? true : null);
    // The next key resumes on the same buffers instead of allocating new ones.
    assertSame(buffers, sketch.g1Buffer);
  }

  @Test
  public void plusMinusKeysTuneDiffusionRates() throws Exception {
    start();
    float dg = sketch.Dg, ds = sketch.Ds;
    press('a', null);
    for (char key : "++_=--".toCharArray()) press(key, null);
    // Key events are handled in order, so seeing 'x' means every earlier key has been applied.
    float[] rates = press('x', () -> sketch.key == 'x' ? new float[] {sketch.Dg, sketch.Ds} : null);
    // A delta of 0 needs the float products formed in the same order as the key presses apply
    // them.
    assertEquals(dg * 1.01f * 1.01f / 1.01f, rates[0], 0);
    assertEquals(ds * 1.01f / 1.01f / 1.01f, rates[1], 0);
  }

  // Sets up a w x h grid with U and V in buffer 0 and NaN, never written, in buffer 1.
  void grid(int w, int h, float[] u, float[] v, boolean[] frozen) {
    float[] unwritten = new float[w * h];
    // NaN marks cells the step must not write, which the tests later check.
    Arrays.fill(unwritten, Float.NaN);
    sketch.simulationWidth = w;
    sketch.simulationHeight = h;
    // Cloned so the U and V second buffers are separate arrays.
    sketch.g1Buffer = new float[][] {u, unwritten.clone()};
    sketch.g2Buffer = new float[][] {v, unwritten};
    sketch.frozen = frozen;
  }

  @Test
  public void stripesStepDiffusesReactsAndKeepsSourcesAndBorder() {
    DiffusionReaction s = sketch;
    float[] u = {5, .6f, .4f, -1, .5f, .5f, 1, .9f, .3f, .7f, .2f, .1f};
    float[] v = {0, .1f, 0, 0, .2f, .2f, .3f, 0, 0, .4f, 0, 0};
    boolean[] frozen = new boolean[12];
    frozen[6] = true;
    grid(4, 3, u, v, frozen);
    s.MeinhardtStripes(0, 1);
    // Cell 5 has neighbours 4, 6, 1 and 9, so lapU = 2.8 - 2 = .8 and lapV = 1.0 - .8 = .2.
    float lapU = .5f + 1 + .6f + .7f - 4 * .5f, lapV = .2f + .3f + .1f + .4f - 4 * .2f;
    float nextU = .5f + s.a1 * .5f - s.a2 * .2f + s.a3 - s.a4 * .5f + s.Dg * lapU;
    assertEquals(nextU, s.g1Buffer[1][5], 1e-6);
    assertEquals(.2f + s.b1 * .5f - s.b3 - s.b4 * .2f + s.Ds * lapV, s.g2Buffer[1][5], 1e-6);
    assertEquals(1, s.g1Buffer[1][6], 0);
    assertEquals(.3f, s.g2Buffer[1][6], 0);
    for (int i : new int[] {0, 1, 2, 3, 4, 7, 8, 9, 10, 11}) {
      assertTrue(Float.isNaN(s.g1Buffer[1][i]) && Float.isNaN(s.g2Buffer[1][i]));
    }
    // The border cells 5 and -1 are left out of the range, while frozen cell 6, with U 1, sets the
    // maximum.
    assertEquals(nextU, s.minValue, 1e-6);
    assertEquals(1, s.maxValue, 0);
  }

  @Test
  public void stripesStepIsCappedAndNeverNegative() {
    // centre U, centre V, neighbours' U, neighbours' V, then the centre's next U and V
    float[][] cases = {{0, 0, 10, 10, .2f, .2f}, {1, 10, 1, 10, .8f, 9.8f},
        {.1f, 10, .1f, 10, 0, 9.8f}, {.1f, .1f, .1f, .1f, .136f, 0}};
    for (float[] c : cases) {
      float[] u = new float[9], v = new float[9];
      Arrays.fill(u, c[2]);
      Arrays.fill(v, c[3]);
      u[4] = c[0];
      v[4] = c[1];
      // On a 3 by 3 grid, index 4 is the only interior cell.
      grid(3, 3, u, v, new boolean[9]);
      sketch.MeinhardtStripes(0, 1);
      assertEquals(c[4], sketch.g1Buffer[1][4], 1e-5);
      assertEquals(c[5], sketch.g2Buffer[1][4], 1e-5);
    }
  }

  @Test
  public void simulationStepWritesTheOtherBufferAndShowsIt() {
    float[] u = new float[9];
    u[4] = .7f;
    boolean[] frozen = new boolean[9];
    frozen[4] = true;
    grid(3, 3, u, new float[9], frozen);
    sketch.simulationStep();
    assertEquals(1, sketch.bufferIndex);
    assertEquals(.7f, sketch.g1Buffer[1][4], 0);
    // The source array is unchanged, so the step wrote only to buffer 1.
    assertEquals(.7f, u[4], 0);
  }

  @Test
  public void renderScalesUFromBlackToWhite() throws Exception {
    start();
    sketch.simulationWidth = 3;
    sketch.simulationHeight = 1;
    sketch.g1Buffer = new float[][] {{.2f, .5f, .8f}};
    sketch.minValue = .2f;
    sketch.maxValue = .8f;
    PImage image = new PImage(3, 1);
    sketch.render(image);
    assertEquals(0xff000000, image.pixels[0]);
    assertEquals(0xffffffff, image.pixels[2]);
    int grey = image.pixels[1] & 0xff;
    // .5 lies midway between the minimum and maximum, so it should give a mid grey between 100 and
    // 155.
    assertTrue(grey(image.pixels[1]) && grey > 100 && grey < 155);
  }
}
