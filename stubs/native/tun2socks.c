/*
 * Stand-in for the native libtun2socks.so that com.welnelin.headertun.Tun2Socks loads (a plain
 * stand-in, not the real tun2socks): runTun2Socks moves no packets; it blocks until
 * terminateTun2Socks is called and then returns 0. A terminate that comes before a run is not
 * remembered, so the next run still blocks.
 */
#include <jni.h>
#include <pthread.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t stopped = PTHREAD_COND_INITIALIZER;
static unsigned long generation;

JNIEXPORT jint JNICALL Java_com_welnelin_headertun_Tun2Socks_runTun2Socks(JNIEnv *env, jclass cls, jint fd, jint mtu,
        jstring ip, jstring mask, jstring socks, jstring udpgw, jint dns)
{
    pthread_mutex_lock(&lock);
    unsigned long run = generation;
    while (generation == run)
        pthread_cond_wait(&stopped, &lock);
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT void JNICALL Java_com_welnelin_headertun_Tun2Socks_terminateTun2Socks(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    generation++;
    pthread_cond_broadcast(&stopped);
    pthread_mutex_unlock(&lock);
}
