/*
 * Stand-in, for the tests and the start command, of the FFmpeg libraries the recorder loads before
 * its muxer (PaikuCameraActivity.loadLibs): the pom builds this empty file as libavutil-52.so,
 * libavcodec-55.so, libavformat-55.so, libswscale-2.so and libswresample-0.so. The muxer stand-in
 * (paiku_ffmpeg.c) needs nothing from them.
 */
