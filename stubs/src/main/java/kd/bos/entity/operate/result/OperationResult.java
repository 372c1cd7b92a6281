// Stand-in for the platform's result of an operation.
package kd.bos.entity.operate.result;

public class OperationResult {
}
