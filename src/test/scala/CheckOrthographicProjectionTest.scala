import org.junit.Test

// CheckOrthographicProjection: with an orthographic camera and XRaySize(100, 100) one scene unit becomes one pixel
// (the program stops with `require` otherwise).
class CheckOrthographicProjectionTest {
  @Test def oneSceneUnitIsOnePixel(): Unit = CheckOrthographicProjection.main(Array())
}
