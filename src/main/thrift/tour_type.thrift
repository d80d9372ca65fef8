// TourType is hand-written in gen/TourType.java. cityguide.thrift includes this file and the build
// generates cityguide.thrift alone (no -r), so the generated code refers to that class and this
// file is not generated.
namespace java com.fendario.android.lib.common.services.thrift.gen

enum TourType {
  SINGLE = 0,
  BUNDLE = 1
}
