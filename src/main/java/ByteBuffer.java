/**
 * Growable byte array: extend sets the used length, reallocating to the larger of newSize and
 * double capacity while keeping the used bytes; toArray copies those bytes out.
 */
class ByteBuffer {
    byte[] arr = new byte[64];
    int used;

    final void extend(int newSize) { 
        if (newSize > arr.length) { 
            byte[] newArr = new byte[newSize > arr.length*2 ? newSize : arr.length*2];
            System.arraycopy(arr, 0, newArr, 0, used);
            arr = newArr;
        }
        used = newSize;
    }

    final byte[] toArray() { 
        byte[] dst = new byte[used];
        System.arraycopy(arr, 0, dst, 0, used);
        return dst;
    }
}
