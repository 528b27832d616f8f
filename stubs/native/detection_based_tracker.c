/* Stand-in for the app's native face tracker, libdetection_based_tracker.so (no source or build
 * of it exists): IndexActivity loads it once OpenCV has loaded and never calls into it, so it is
 * empty but for one symbol that makes it a valid shared library. */
const char detection_based_tracker_stand_in[] = "detection_based_tracker";
