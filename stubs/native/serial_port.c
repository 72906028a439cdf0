/*
 * Stand-in for the vendor's serial-port native library behind com.prirotix.SerialPort.SerialPort
 * (its .so is not available). native_open opens the device, puts it in raw mode at the baud rate
 * and returns its FileDescriptor (NULL when it can't); native_cfg_port applies the file status
 * flags; native_close closes the descriptor held in the object's mFd.
 */
#include <jni.h>
#include <fcntl.h>
#include <termios.h>
#include <unistd.h>

static speed_t to_speed(jint baudrate)
{
    switch (baudrate) {
    case 9600: return B9600;
    case 19200: return B19200;
    case 38400: return B38400;
    case 57600: return B57600;
    case 115200: return B115200;
    case 230400: return B230400;
    case 460800: return B460800;
    case 921600: return B921600;
    default: return (speed_t) -1;
    }
}

static jint held_fd(JNIEnv *env, jobject thiz, jobject *descriptor, jfieldID *field)
{
    jclass port = (*env)->GetObjectClass(env, thiz);
    jfieldID fd_field = (*env)->GetFieldID(env, port, "mFd", "Ljava/io/FileDescriptor;");
    *descriptor = (*env)->GetObjectField(env, thiz, fd_field);
    if (*descriptor == NULL) {
        return -1;
    }
    *field = (*env)->GetFieldID(env, (*env)->FindClass(env, "java/io/FileDescriptor"), "fd", "I");
    return (*env)->GetIntField(env, *descriptor, *field);
}

JNIEXPORT jobject JNICALL Java_com_prirotix_SerialPort_SerialPort_native_1open(
        JNIEnv *env, jobject thiz, jstring path, jint baudrate, jint flags)
{
    speed_t speed = to_speed(baudrate);
    if (speed == (speed_t) -1) {
        return NULL;
    }
    const char *device = (*env)->GetStringUTFChars(env, path, NULL);
    int fd = open(device, O_RDWR | O_NOCTTY);
    (*env)->ReleaseStringUTFChars(env, path, device);
    if (fd < 0) {
        return NULL;
    }
    struct termios cfg;
    if (tcgetattr(fd, &cfg) != 0) {
        close(fd);
        return NULL;
    }
    cfmakeraw(&cfg);
    cfsetispeed(&cfg, speed);
    cfsetospeed(&cfg, speed);
    if (tcsetattr(fd, TCSANOW, &cfg) != 0) {
        close(fd);
        return NULL;
    }
    jclass descriptor_class = (*env)->FindClass(env, "java/io/FileDescriptor");
    jobject descriptor = (*env)->NewObject(env, descriptor_class,
            (*env)->GetMethodID(env, descriptor_class, "<init>", "()V"));
    (*env)->SetIntField(env, descriptor, (*env)->GetFieldID(env, descriptor_class, "fd", "I"), fd);
    return descriptor;
}

JNIEXPORT jint JNICALL Java_com_prirotix_SerialPort_SerialPort_native_1cfg_1port(
        JNIEnv *env, jobject thiz, jint flags)
{
    jobject descriptor;
    jfieldID field;
    jint fd = held_fd(env, thiz, &descriptor, &field);
    if (fd < 0) {
        return -1;
    }
    int current = fcntl(fd, F_GETFL);
    return current < 0 ? -1 : fcntl(fd, F_SETFL, current | flags);
}

JNIEXPORT void JNICALL Java_com_prirotix_SerialPort_SerialPort_native_1close(JNIEnv *env, jobject thiz)
{
    jobject descriptor;
    jfieldID field;
    jint fd = held_fd(env, thiz, &descriptor, &field);
    if (fd >= 0) {
        close(fd);
        (*env)->SetIntField(env, descriptor, field, -1);
    }
}
