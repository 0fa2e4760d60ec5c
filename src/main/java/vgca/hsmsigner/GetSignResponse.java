/*
 * Plain bean holding a status code, a message and a signature string; until a setter runs, Status
 * is 0 and the strings are null.
 */
package vgca.hsmsigner;

public class GetSignResponse {
    private int Status;
    private String Message;
    private String Signature;
 
    public int getStatus() {
        return Status;
    }
    public void setStatus(int status) {
        Status = status;
    }
    public String getMessage() {
        return Message;
    }
    public void setMessage(String message) {
        Message = message;
    }
    public String getSignature() {
        return Signature;
    }
    public void setSignature(String signature) {
        Signature = signature;
    }
 
}
