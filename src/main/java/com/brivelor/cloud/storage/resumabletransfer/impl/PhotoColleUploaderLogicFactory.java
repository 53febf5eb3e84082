/*
 * Supplies a new PhotoColleUploaderLogicImpl on every call, so each transfer attempt gets a logic
 * object of its own.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

/**
 * Factory class to provide PhotoColleUploaderLogicImpl.
 * 
 */
public class PhotoColleUploaderLogicFactory implements UploaderLogicFactory<PhotoColleUploaderLogicImpl> {
    
    public PhotoColleUploaderLogicImpl newLogic() {
        
        return new PhotoColleUploaderLogicImpl();
    }
}
