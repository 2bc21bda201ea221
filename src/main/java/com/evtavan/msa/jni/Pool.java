package com.evtavan.msa.jni;

public class Pool {

	private static Pool pool = null;

    /**
     * define the constructor
     *
     */
    private Pool(){
    }

    /**
     * define the instance of the Class Pool
     *         
     * @return the instance of Pool
     *
     */
    public static Pool getInstance() {
        if (Pool.pool == null) {
            Pool.pool = new Pool();
        }
        return Pool.pool;
    }

    /**
     * Pool's constructor loads no native library, so this call depends on one already being
     * loaded.
     */
    public native long GetFileSpaceSize(String path);
	

}
