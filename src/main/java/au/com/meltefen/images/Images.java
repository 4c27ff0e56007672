package au.com.meltefen.images;

public class Images {

  /**
   * Static holder only.
   */
  private Images() {
    // This class should not be instantiated.
  }
}
